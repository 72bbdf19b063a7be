/*
 * Feeds a RecyclerView of banners. Only banners with a non-empty mobile link are kept, sorted by
 * ascending order value, and each item shows its text and forwards clicks to the listener. The
 * constructor and setData both replace the list through addBanners. A null list leaves the current
 * contents in place, though setData still notifies.
 */
package com.garvatix.ifx.activity.recycle;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ifx.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BannersAdapter extends RecyclerView.Adapter<BannersAdapter.BannerViewHolder> {

    /**
     * Owned list that addBanners rebuilds; positions handed to the RecyclerView index into it.
     */
    private ArrayList<ApiBannerDTO> bannersList = new ArrayList<ApiBannerDTO>();

    private OnBannerClickListener listener;

    public BannersAdapter(ArrayList<ApiBannerDTO> banners, OnBannerClickListener listener) {
        if (banners != null) {
            addBanners(banners);
        }

        this.listener = listener;
    }

    public void setData(ArrayList<ApiBannerDTO> banners) {
        if (banners != null) {
            addBanners(banners);
        }
        // A full refresh runs even when banners is null and nothing changed.
        notifyDataSetChanged();
    }

    private void addBanners(ArrayList<ApiBannerDTO> banners) {
        // Cleared first, so each call replaces the list instead of appending.
        bannersList.clear();
        for (ApiBannerDTO banner : banners) {
            if (!TextUtils.isEmpty(banner.getMobileLink())){ // pick only entries with a mobile link present
                bannersList.add(banner);
            }
        }


        // Collections.sort is stable, so banners with equal order keep their input order. For
        // example, orders 3, 1, 2 become 1, 2, 3.
        Collections.sort(bannersList, new Comparator<ApiBannerDTO>() {
            @Override
            public int compare(ApiBannerDTO lhs, ApiBannerDTO rhs) {
                return Integer.compare(lhs.getOrder(), rhs.getOrder());
            }
        });
    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
        return new BannerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BannerViewHolder holder, final int position) {
        holder.bannerText.setText(bannersList.get(position).getText());

        // The click looks up the banner by the position captured at bind time. An
        // UnsupportedEncodingException thrown by the listener is printed and swallowed.
        holder.banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listener.onBannerClick(bannersList.get(position));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return bannersList.size();
    }

    /**
     * Caches the text view and the clickable container for each inflated item_banner layout.
     */
    public static class BannerViewHolder extends RecyclerView.ViewHolder {

        TextView bannerText;
        RelativeLayout banner;

        BannerViewHolder(View itemView) {
            super(itemView);
            bannerText = (TextView) itemView.findViewById(R.id.banner_text);
            banner = (RelativeLayout) itemView.findViewById(R.id.banner);
        }
    }

    /**
     * The click callback may throw UnsupportedEncodingException, which the adapter catches.
     */
    public interface OnBannerClickListener {
        void onBannerClick(ApiBannerDTO banner) throws UnsupportedEncodingException;
    }
}
