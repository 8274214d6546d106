package com.telmetra.hrv4training.acq.measure;

import android.os.Bundle;

public class Activity_SearchUiHeartRateSampler extends SearchActivityBase
{	
	@Override
	protected void startSensorSearch()
	{		
		pccHandle = com.dsi.ant.plugins.antplus.pcc.a_2.a(this, this, resultReceiver, stateReceiver);
	}	
	
	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		// The status text is set before super.onCreate runs.
		setStatusText("Connecting...");		
		super.onCreate(savedInstanceState);
		
	}
	
	
}
