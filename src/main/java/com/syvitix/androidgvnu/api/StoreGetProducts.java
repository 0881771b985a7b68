/*
 * Sends an isAppUser request and reports a list of StickerPack objects through a Callback. parse
 * does not read the response; it builds a fixed list of five packs that share one thumbnail
 * address. invokeCallback hands any non-error result to success.
 */
package com.syvitix.androidgvnu.api;

import com.syvitix.androidgvnu.APIRequest;
import com.syvitix.androidgvnu.data.StickerPack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class StoreGetProducts extends APIRequest {
    public StoreGetProducts() {
        super("isAppUser");
    }

    public interface Callback {
        public abstract void success(List<StickerPack> stickers);
        public abstract void fail(int ecode, String emsg);
    }

    @Override
    public Object parse(JSONObject resp) {
        try {
            ArrayList<StickerPack> r = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                StickerPack p = new StickerPack();
                // Ids run from 1 to 5 while titles count from zero, so the pack with id 1 is
                // titled "Pack #0" and id 5 is "Pack #4".
                p.id = i + 1;
                p.title = "Pack #" + i;
                p.thumb = "http://vk.com/images/question_a.gif";
                r.add(p);
            }
            return r;
        } catch (Exception x) {
        }
        return null;
    }

    Callback callback;

    public APIRequest setCallback(Callback cb) {
        callback = cb;
        return this;
    }

    @Override
    public void invokeCallback(Object result) {
        if (callback != null) {
            if (result instanceof ErrorResponse) {
                ErrorResponse er = (ErrorResponse)result;
                callback.fail(er.errorCode, er.errorMessage);
            } else {
                callback.success((List<StickerPack>)result);
            }
        }
    }

}
