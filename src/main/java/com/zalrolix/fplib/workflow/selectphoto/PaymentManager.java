package com.zalrolix.fplib.workflow.selectphoto;

/**
 * Banner handling of the picker page of Dropbox (both its pages): the shared behaviour of SelectPhotoHandler.
 */
public class PaymentManager extends SelectPhotoHandler {
}
