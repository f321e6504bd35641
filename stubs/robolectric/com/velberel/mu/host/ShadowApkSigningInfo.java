/*
 * Signers set through Robolectric's shadow take precedence here; the real SigningInfo answers only
 * the signers it was built with.
 */
package com.velberel.mu.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for the Android host's SigningInfo: Robolectric's shadow answers only signers set
 * through it, so the signers that the real parser read from an APK are lost. When none were set,
 * this answers the real method.
 */
@Implements(SigningInfo.class)
public class ShadowApkSigningInfo extends ShadowSigningInfo {
	@RealObject
	private SigningInfo realObject;

	@Implementation
	@Override
	protected Signature[] getApkContentsSigners() {
		Signature[] signers = super.getApkContentsSigners();
		return signers != null ? signers : reflector(SigningInfoReflector.class, realObject).getApkContentsSigners();
	}

	@ForType(SigningInfo.class)
	interface SigningInfoReflector {
		@Direct
		Signature[] getApkContentsSigners();
	}
}
