/*
 * Subclasses the support-library FileProvider, adding no behaviour.
 */
package com.jaldarix.ttwk.base;

import android.support.v4.content.FileProvider;

public class TKFileProvider extends FileProvider {
}
