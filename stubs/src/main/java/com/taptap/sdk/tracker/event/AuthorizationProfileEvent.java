// Stand-in for the maker's login tracker events (com.taptap.sdk.tracker.event): posted on the
// maker's RxBus during a TapTap authorization.
package com.taptap.sdk.tracker.event;

public class AuthorizationProfileEvent {
}
