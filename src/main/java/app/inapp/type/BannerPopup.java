/*
 * Shows an in-app banner as a PopupWindow pinned to the top or bottom of an activity. The calls
 * must run in order: createLayoutParams picks layoutRes, inflateView inflates contentView from it,
 * the bind methods fill that view, and show wraps it in popupWindow and waits until the activity
 * window can host it. Taps on a button or the image open a link with ACTION_VIEW and then close
 * the banner. The close button only closes it. Every close goes through the static dismiss, which
 * also calls BannerItem.onClosed.
 */
package app.inapp.type;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.ralterel.sdk.R;

import app.inapp.model.ButtonConfig;
import app.inapp.model.CloseConfig;
import app.inapp.model.CloseType;
import app.inapp.model.ImageConfig;
import app.inapp.model.TextConfig;
import app.inapp.ui.BannerItem;

/**
 * Popup for showing banner & Header type.
 *
 */

public class BannerPopup implements PopupContract {

    /**
     * Null until show runs; dismiss uses that to do nothing for a banner that was never shown.
     */
    public PopupWindow popupWindow;
    /**
     * Set by inflateView. Every bind method and show search this view, so inflateView must run
     * before any of them.
     */
    public View contentView;
    /**
     * Written by createLayoutParams and read by inflateView.
     */
    public int layoutRes;

    /**
     * Every type shows the banner layout. HEADER anchors it to the top, other types to the bottom.
     */
    public LayoutParams createLayoutParams(DisplayType type) {
        LayoutParams params = new LayoutParams();
        // The layout is chosen here as a side effect, which is why createLayoutParams must run
        // before inflateView.
        layoutRes = R.layout.baner_item;

        if (type == DisplayType.HEADER) {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The bottom branch never sets backgroundColor, so it keeps the int default 0 and both
            // branches return the same colour.
            params.backgroundColor = 0;
            params.gravity = Gravity.TOP;
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.BOTTOM;
        }
        return params;
    }

    public void inflateView(Context context, int backgroundColor) {
        // With no parent, the XML root's layout params are not applied; the banner's size comes
        // from the width and height that show gives the PopupWindow.
        contentView = LayoutInflater.from(context).inflate(layoutRes, null, false);

        CardView cardView = contentView.findViewById(R.id.root_card);
        // The colour goes on the card, not on the popup window.
        cardView.setCardBackgroundColor(backgroundColor);

        Log.d("BannerPopup", "bindInApp: ");
    }


    public void bindTitle(TextConfig titleModel) {
        Log.d("BannerPopup", "bindTitle: " + titleModel.text);
        TextView textViewTitle = contentView.findViewById(R.id.text_view_title);
        // A hidden title is GONE, so it takes no space in the banner.
        if (titleModel.visible) {
            textViewTitle.setVisibility(View.VISIBLE);
            textViewTitle.setText(titleModel.text);
            textViewTitle.setTextColor(titleModel.color);
        } else {
            textViewTitle.setVisibility(View.GONE);
        }
    }


    public void bindLeftButton(ButtonConfig buttonModel) {
        bindButton(contentView.findViewById(R.id.button_left), buttonModel);
    }

    public void bindRightButton(ButtonConfig buttonModel) {
        bindButton(contentView.findViewById(R.id.button_right), buttonModel);
    }

    /**
     * A present image loads its url; tapping it opens its link and closes the banner.
     */
    public void bindImage(Activity activity, final ImageConfig imageModel) {
        ImageView imageView = contentView.findViewById(R.id.image_view);
        // The image needs both the present flag and a url; if either is missing, it is GONE.
        if (imageModel.present && imageModel.url != null) {
            imageView.setVisibility(View.VISIBLE);
            InAppFragment.loadImage(imageView, imageModel.url);
            // If the link is null, a tap only closes the banner.
            imageView.setOnClickListener(new OpenLinkListener(this, imageModel.link));
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    private void bindButton(Button button, ButtonConfig buttonModel) {
        InAppFragment.bindButton(button, buttonModel);
        // The value opened on tap is the button model's contentDescription; when it is null, the
        // tap only closes the banner.
        button.setOnClickListener(new OpenLinkListener(this, buttonModel.contentDescription));
    }

    /**
     * Opens a link (when there is one) from the banner's activity, then closes the banner.
     */
    private static class OpenLinkListener extends DismissPopupListener {
        private final String link;

        OpenLinkListener(BannerPopup popup, String link) {
            super(popup);
            this.link = link;
        }

        @Override
        public void onClick(View v) {
            // With no link, no activity is started, but the super call below still closes the
            // banner.
            if (link != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                v.getContext().startActivity(intent);
            }
            super.onClick(v);
        }
    }

    /**
     * Show/Bind PopupWindow with params and contentView.
     * @param params Layout params from binding function.
     * @param activity Holder
     * @param model Configs of button
     */
    public void show(final LayoutParams params, Activity activity, final CloseConfig model) {

        // The activity window's root view is the anchor for showAtLocation; its window token tells
        // whether that window is attached yet.
        final View root = activity.findViewById(android.R.id.content).getRootView();
        // PopupWindow accepts the MATCH_PARENT and WRAP_CONTENT constants from params as its width
        // and height.
        popupWindow = new PopupWindow(contentView, params.getWidth(), params.getHeight());

        ImageView button = contentView.findViewById(R.id.button_close);
        Drawable drawable = null;
        // Any other close type leaves drawable null, so the close button shows no image, though it
        // still takes clicks.
        if (model.type == CloseType.CLOSE) {
            drawable = activity.getResources().getDrawable(R.drawable.ic_close);
        } else if (model.type == CloseType.CLOSE_CIRCLE) {
            drawable = activity.getResources().getDrawable(R.drawable.ic_close_frame);
        } else if (model.type == CloseType.CLOSE_WINDOW) {
            drawable = activity.getResources().getDrawable(R.drawable.ic_close_window);
        }
        button.setImageDrawable(drawable);
        button.setColorFilter(model.color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(20);
        }
        button.setOnClickListener(new CloseButtonListener(this));

        popupWindow.setAnimationStyle(R.style.Fade);

        // showAtLocation needs an attached anchor, so this timer polls it every 500 ms for 5 s.
        // The first tick fires at start; if the token appears at 1.2 s, the banner shows on the
        // 1.5 s tick.
        new CountDownTimer(5000, 500){
            // Cleared after the first show, so later ticks do nothing and the banner is shown at
            // most once.
            public boolean pending = true;

            @Override
            public void onTick(long millisUntilFinished) {
                if ( root.getWindowToken() != null && pending ) {
                    popupWindow.showAtLocation(root, params.gravity, 0, 0);
                    pending = false;
                }
            }

            @Override
            public void onFinish() {
                 // This is the last attempt; if the window is still not attached, the banner is
                 // never shown.
                 if (root.getWindowToken() != null && pending) {
                    popupWindow.showAtLocation(root, params.gravity, 0, 0);
                }
            }
        }.start();
    }

    /**
     * popupWindow is not cleared, so calling dismiss again on the same banner dismisses again and
     * calls BannerItem.onClosed again.
     */
    public static void dismiss(BannerPopup bannerPopup) {
        if (bannerPopup.popupWindow != null) {
            bannerPopup.popupWindow.dismiss();
            BannerItem.onClosed();
        }
    }
}
