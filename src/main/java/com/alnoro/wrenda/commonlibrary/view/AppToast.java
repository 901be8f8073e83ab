package com.alnoro.wrenda.commonlibrary.view;

/** The app's toasts under the name some screens use; see {@link ToastHelper}. */
public class AppToast extends ToastHelper {
}
