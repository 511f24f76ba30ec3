package com.fentatra.ECallMobile;

import com.journeyapps.barcodescanner.CaptureActivity;

public class ScannerSingleActivity extends CaptureActivity {
}
