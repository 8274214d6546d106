// Stand-in for StravaZpot's authenticaton.api.AccessScope (see StandInStravaAccount).
package com.sweetzpot.stravazpot.authenticaton.api;

public enum AccessScope {
    VIEW_PRIVATE_WRITE
}
