package com.lamerman;

import android.app.Activity;

// SKELETON: to be written
public class FileDialog extends Activity {
}
