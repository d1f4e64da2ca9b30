// Stand-in for Google Play services' exception of that name; nothing in the stand-in throws it.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
