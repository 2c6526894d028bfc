// Stand-in for Google Play services' Api token, which can't be had here.
package com.google.android.gms.common.api;

public final class Api {
}
