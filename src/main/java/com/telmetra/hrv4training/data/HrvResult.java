/*
 * Holds one set of results as double fields plus label, name and notes strings, all changed only
 * through plain setters with no validation or derived values; numbers start at 0 and strings at
 * null.
 */
package com.telmetra.hrv4training.data;

public class HrvResult {

	/**
	 * Prints the label and mean RR separated by a space; a label never set prints as null.
	 */
	@Override
	public String toString() {
		return getLabel()+" "+getMeanRr();
	}

	private String label=null;
	
	/**
	 * The powers and their ratio are stored separately, so setting lfPower or hfPower does not
	 * update lfHfRatio or totalPower.
	 */
	private double hfPower=0; 
    private double lfPower=0; 
    private double vlfPower=0;
    private double totalPower=0;
    
    private double lfHfRatio=0; 
    
    private double pnn50=0; 
    private double rmssd=0;
    private double sdnn=0;   

    /**
     * heartRate and meanRr are also set independently, so nothing keeps them consistent with each
     * other.
     */
    private double heartRate=0; 
    private double meanRr=0; 

    private double stressIndex=0;
    private double recovery=0;
    
    /**
     * name and notes have no initializer, so they stay null until set.
     */
    private String name;
    private String notes;
    
	public String getNotes() {
		return notes;
	}

	public void setMeanRr(double meanRr) {
		this.meanRr = meanRr;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getName() {
		return name;
	}

	public void setSdnn(double sdnn) {
		this.sdnn = sdnn;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setRmssd(double rmssd) {
		this.rmssd = rmssd;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public double getMeanRr() {
		return meanRr;
	}

	public void setPnn50(double pnn50) {
		this.pnn50 = pnn50;
	}

	public double getSdnn() {
		return sdnn;
	}

	public void setLfPower(double lfPower) {
		this.lfPower = lfPower;
	}

	public double getRmssd() {
		return rmssd;
	}

	public void setHfPower(double hfPower) {
		this.hfPower = hfPower;
	}

	public double getPnn50() {
		return pnn50;
	}

	public void setLfHfRatio(double lfHfRatio) {
		this.lfHfRatio = lfHfRatio;
	}

	public double getHfPower() {
		return hfPower;
	}

	public void setTotalPower(double totalPower) {
		this.totalPower = totalPower;
	}

	public double getLfHfRatio() {
		return lfHfRatio;
	}

	public void setVlfPower(double vlfPower) {
		this.vlfPower = vlfPower;
	}

	public double getTotalPower() {
		return totalPower;
	}

	public void setHeartRate(double heartRate) {
		this.heartRate = heartRate;
	}

	public double getHeartRate() {
		return heartRate;
	}

	public void setStressIndex(double stressIndex) {
		this.stressIndex = stressIndex;
	}

	public double getStressIndex() {
		return stressIndex;
	}

	/** sets the value of recovery */
	public void setRecovery(double recovery) {this.recovery = recovery;}
	/** gets the value of recovery */
	public double getRecovery() {return recovery;}

}
