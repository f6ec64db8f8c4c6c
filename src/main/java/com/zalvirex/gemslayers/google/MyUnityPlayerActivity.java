package com.zalvirex.gemslayers.google;

/**
 * The Unity player host under the name that MainAdrActivity extends.
 */
public class MyUnityPlayerActivity extends UnityPlayerActivity {
}
