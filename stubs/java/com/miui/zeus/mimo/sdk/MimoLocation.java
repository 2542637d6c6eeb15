// Stand-in for the Xiaomi Mimo ad SDK's location type; the app never offers one.
package com.miui.zeus.mimo.sdk;

public class MimoLocation {
}
