package com.alnoro.wrenda.commonlibrary.view;

/** The app's toasts under the name the sign-in helpers use; see {@link ToastHelper}. */
public class CustomToast extends ToastHelper {
}
