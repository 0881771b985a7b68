/*
 * The host's part, for the tests and the start: Android lets an app that targets an SDK before 21
 * (this one targets 19) bind and start services with implicit intents, only logging a warning,
 * as the app does for Google Play's billing service; Robolectric's ContextImpl refuses them
 * whatever the target. This shadow does what Android does (registered in robolectric.properties).
 */
package standin;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class TargetSdkContextImpl extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// Below target 21 nothing is logged, unlike Android, which warns about an implicit intent.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21)
			super.validateServiceIntent(service);
	}
}
