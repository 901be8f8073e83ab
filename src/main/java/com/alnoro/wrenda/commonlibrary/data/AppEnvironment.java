package com.alnoro.wrenda.commonlibrary.data;

/** The app's state under the name some callers use; see {@link AppContext}. */
public class AppEnvironment extends AppContext {
}
