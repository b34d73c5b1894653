package com.dalridor;

import android.content.Context;

import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native library loader, which reads a nativeLibraryDir that Robolectric leaves
 * null, so that MainApplication.onCreate runs unchanged.
 */
@Implements(SoLoader.class)
public class ShadowSoLoader {

    @Implementation
    protected static void init(Context context, ExternalSoMapping externalSoMapping) {
    }
}
