/*
 * Empty FileProvider subclass that adds nothing to its parent.
 */
package com.plugin.AppUpdate;

import android.support.v4.content.FileProvider;

public class AppUpdateProvider extends FileProvider {
}
