// Stand-in for StravaZpot's authenticaton.api.ApprovalPrompt (see StandInStravaAccount).
package com.sweetzpot.stravazpot.authenticaton.api;

public enum ApprovalPrompt {
    AUTO
}
