/*
 * Stand-in for the uni-app runtime (DCloud), which is not available here: only what the plug-ins call.
 */
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
