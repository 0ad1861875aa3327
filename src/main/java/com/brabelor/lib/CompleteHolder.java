/*
 * Binds one completed ad to a list row: a grayscale thumbnail, the title and the formatted points.
 * It keeps the detail URL and ad number from the last bind. A tap on the row passes those two
 * values to the HolderInterface given to setListener, so setListener must be called before the row
 * can be clicked.
 */
package com.brabelor.lib;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brabelor.R;
import com.brabelor.http.api.CompleteItem;
import com.brabelor.http.util.GrayscaleTransformation;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;

public class CompleteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context mContext;
    private HolderInterface mListener;

    private ImageView mIvThumb;
    private TextView mTvTitle;
    private TextView mTvPoint;

    // click시 상세정보 출력에 필요한 데이터
    private String mDetUrl;
    private int mAdNo;

    /**
     * All three text views get plain sans-serif, and the whole row is the click target.
     */
    public CompleteHolder(View itemView, Context context) {
        super(itemView);
        mContext = context;
        mIvThumb = itemView.findViewById(R.id.img_thumbnail);
        mTvTitle = itemView.findViewById(R.id.ad_title);
        mTvPoint = itemView.findViewById(R.id.ad_point);

        mTvTitle.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        mTvPoint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        TextView tvEnquiry = itemView.findViewById(R.id.enquiry);
        tvEnquiry.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

        itemView.setOnClickListener(this);
    }

    /**
     * Each bind overwrites the stored URL and ad number, so a recycled row reports the item bound
     * last.
     */
    public void bindCompleted(CompleteItem item, String pointUnit) {
        Picasso picasso = Picasso.with(mContext);
        picasso.load(item.getThumbImg())
                .transform(new GrayscaleTransformation(picasso))
                .into(mIvThumb);
        mTvTitle.setText(item.getAdSubject());
        // Groups digits in threes with the default locale's separator: a front point of 12500 and
        // unit P give "12,500 P".
        String pointStr = new DecimalFormat("#,###,###")
                .format(Integer.valueOf(item.getFrontPoint())) + " " + pointUnit;
        mTvPoint.setText(pointStr);

        mDetUrl = item.getDetUrl();
        mAdNo = item.getAdNo();
    }

    @Override
    public void onClick(View view) {
        mListener.startDetailWeb(mDetUrl, mAdNo);
    }

    public void setListener(HolderInterface listener) {
        mListener = listener;
    }
}
