package com.evtedor.tamilsongs;

import android.app.Application;

// The application base class of the AirBop push service; the push service is not rebuilt.
public class AirBopApplication extends Application {
}
