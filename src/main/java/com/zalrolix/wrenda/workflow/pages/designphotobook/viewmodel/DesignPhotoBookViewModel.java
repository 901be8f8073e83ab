/*
 * Holds the page-design state as LiveData that the editors observe, written through init,
 * selectSlot, finishEditing or the returned LiveData itself. Several getters return the same
 * instance, so a value set under one name reaches observers registered under any of its names. The
 * Void fields are Event instances: observers present at the moment of setValue get the call, and
 * observers that attach later get nothing. Calling init before use clears the focused slot and the
 * edit-area height, so state left over from an earlier page does not carry into the new one.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.viewmodel;

import android.app.Activity;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import com.zalrolix.wrenda.mode.WDPage;

/**
 * What the page editor and its caption editor share while a page is designed: the page, the slot
 * in focus, the heights of the caption and keyboard areas, and the events one sends the other.
 * Each value is one LiveData, some of them known to the two fragments under two names.
 */
public class DesignPhotoBookViewModel extends ViewModel {

    /**
     * Created with no value, so observers are not called until the page is first set.
     */
    private final MutableLiveData<WDPage> currentPage = new MutableLiveData<>();
    /**
     * Null means no slot has focus; init resets to that state.
     */
    private final MutableLiveData<String> focusedSlotName = new MutableLiveData<>();
    /** Height of the caption editor with the keyboard; the page scrolls above it. */
    private final MutableLiveData<Integer> editAreaHeight = new MutableLiveData<>(0);
    /** Height left for the caption editor under the page. */
    private final MutableLiveData<Integer> captionAreaHeight = new MutableLiveData<>(0);
    private final MutableLiveData<Void> captionsChanged = new Event();
    private final MutableLiveData<Void> spineChanged = new Event();
    private final MutableLiveData<Void> templateImagesChanged = new Event();
    private final MutableLiveData<Void> editFinished = new Event();
    private final MutableLiveData<Void> scrollToTop = new Event();

    /**
     * An event one editor sends the others: it reaches the observers present when it is sent,
     * once; an editor that starts observing later does not get it again.
     */
    private static class Event extends MutableLiveData<Void> {
        /**
         * True only for the length of super.setValue, which delivers to active observers
         * synchronously. When an observer attaches later, LiveData replays the stored value to it,
         * but the flag is false then and the wrapper drops it.
         */
        private boolean sending;

        @Override
        public void setValue(Void value) {
            sending = true;
            super.setValue(value);
            sending = false;
        }

        @Override
        public void observe(LifecycleOwner owner, Observer<? super Void> observer) {
            // Each observer is wrapped, so the replay that LiveData makes on attach or on becoming
            // active passes through the flag check.
            super.observe(owner, value -> {
                if (sending) {
                    observer.onChanged(value);
                }
            });
        }
    }

    /** A new editor starts: no slot in focus and no caption editor open. */
    public void init(Activity activity) {
        // Clearing focus and setting height 0 gives observers the layout with no caption editor
        // open.
        focusedSlotName.setValue(null);
        editAreaHeight.setValue(0);
    }

    public MutableLiveData<WDPage> getCurrentPage() {
        return currentPage;
    }

    /**
     * Same LiveData as getCurrentPage.
     */
    public MutableLiveData<WDPage> getPage() {
        return currentPage;
    }

    public MutableLiveData<String> getFocusedSlotName() {
        return focusedSlotName;
    }

    /** Puts the slot in focus. */
    public void selectSlot(String slotName) {
        focusedSlotName.setValue(slotName);
    }

    public MutableLiveData<Integer> getEditAreaHeight() {
        return editAreaHeight;
    }

    /**
     * Same LiveData as getEditAreaHeight; a keyboard height written here is the edit-area height.
     */
    public MutableLiveData<Integer> getKeyboardHeight() {
        return editAreaHeight;
    }

    /**
     * Same LiveData as getCaptionAreaHeight.
     */
    public MutableLiveData<Integer> getCaptionOffset() {
        return captionAreaHeight;
    }

    public MutableLiveData<Integer> getCaptionAreaHeight() {
        return captionAreaHeight;
    }

    public MutableLiveData<Void> getCaptionChanged() {
        return captionsChanged;
    }

    /**
     * getCaptionChanged, getCaptionsChanged and getSentimentChanged all return the single
     * captionsChanged event.
     */
    public MutableLiveData<Void> getCaptionsChanged() {
        return captionsChanged;
    }

    /** A sentiment is a caption of the page. */
    public MutableLiveData<Void> getSentimentChanged() {
        return captionsChanged;
    }

    public MutableLiveData<Void> getSpineChanged() {
        return spineChanged;
    }

    public MutableLiveData<Void> getTemplateImagesChanged() {
        return templateImagesChanged;
    }

    public MutableLiveData<Void> getEditFinished() {
        return editFinished;
    }

    /**
     * Same event as getEditFinished.
     */
    public MutableLiveData<Void> getCaptionEditorClosed() {
        return editFinished;
    }

    public MutableLiveData<Void> getScrollToTop() {
        return scrollToTop;
    }

    /** The caption editor is done. */
    public void finishEditing() {
        // The height is set before the event fires, so an observer of editFinished that reads the
        // edit-area height already sees 0.
        editAreaHeight.setValue(0);
        editFinished.setValue(null);
    }
}
