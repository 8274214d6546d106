/*
 * Starts an ANT+ heart-rate sensor search for the screen built by SearchActivityBase, using the
 * receivers it provides.
 */
package com.telmetra.hrv4training.acq.measure;

import android.os.Bundle;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;

public class Activity_SearchUiHeartRateSampler extends SearchActivityBase
{	
	@Override
	protected void startSensorSearch()
	{		
		// Passes this activity both as the one showing the search UI and as the context to bind
		// to; the returned handle goes into pccHandle.
		pccHandle = AntPlusHeartRatePcc.requestAccess(this, this, resultReceiver, stateReceiver);
	}	
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		setStatusText("Connecting...");		
		super.onCreate(savedInstanceState);
		
	}
	
	
}
