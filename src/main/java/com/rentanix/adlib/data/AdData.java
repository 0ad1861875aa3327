package com.rentanix.adlib.data;

import org.json.JSONObject;

/**
 * One ad of an ad server reply, read from the reply's data object: {"ad": {"type": 0 (HTML in
 * "adm") or 1 (image "img"), "adm", "img", "imp" (impression URL), "clk" (click URL), "bgcolor"}}.
 * Absent values stay null.
 */
public final class AdData {
    public int type;
    public String html;
    public String imageUrl;
    public String impressionUrl;
    public String clickUrl;
    public String bgColor;

    public AdData(JSONObject data) throws Exception {
        JSONObject ad = data.getJSONObject("ad");
        type = ad.optInt("type", 0);
        html = text(ad, "adm");
        imageUrl = text(ad, "img");
        impressionUrl = text(ad, "imp");
        clickUrl = text(ad, "clk");
        bgColor = text(ad, "bgcolor");
    }

    private static String text(JSONObject o, String name) throws Exception {
        return o.isNull(name) ? null : o.getString(name);
    }
}
