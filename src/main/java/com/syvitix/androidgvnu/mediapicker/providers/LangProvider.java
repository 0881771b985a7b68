package com.syvitix.androidgvnu.mediapicker.providers;

import com.syvitix.androidgvnu.Global;
import com.syvitix.androidgvnu.R;

/**
 * The picker's texts by number, from the app's strings; null for a number that has none.
 */
public class LangProvider {
    private static int getResource(int id) {
        switch (id) {
            case 1: return R.string.picker_attach;
            case 2: return R.string.picker_cancel;
            case 4: return R.string.retry;
            case 5: return R.string.picker_crop_reset;
            case 6: return R.string.picker_done;
            case 7: return R.string.picker_crop_apply;
            case 8: return R.string.picker_caption;
            case 9: return R.string.picker_caption_hint;
            case 10: return R.string.picker_caption_remove;
            case 11: return R.string.picker_choose;
            case 16: return R.string.picker_selected;
            case 17: return R.string.picker_albums;
            case 18: return R.string.picker_choose_photos;
            case 19: return R.string.picker_choose_photo;
            case 20: return R.string.picker_camera_album;
            case 32: return R.string.picker_no_photos;
            case 33: return R.string.picker_no_storage;
            case 34: return R.string.picker_albums_error;
            case 48: return R.string.picker_image_failed;
            case 49: return R.string.picker_image_failed1;
            case 50: return R.string.picker_image_failed2;
            case 52: return R.string.picker_options_photo;
            case 53: return R.string.picker_options_photos;
            default: return 0;
        }
    }

    public static String getLocalizedString(int id) {
        int res = getResource(id);
        return res == 0 ? null : ResourceProvider.getApplicationContext().getString(res);
    }

    /**
     * 80: the count of photos, "1 photo" or "5 photos".
     */
    public static String getLocalizedPluralString(int id, int count) {
        return id == 80 ? Global.langPlural(R.array.picker_num_photos, count, ResourceProvider.getApplicationContext().getResources()) : null;
    }
}
