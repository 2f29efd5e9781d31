/*
 * Shows an in-app message inside a host activity that must implement InAppCloseCallback. onCreate
 * reads the serialized InAppMessage from the fragment arguments, builds an InAppPresenter, and
 * calls createLayoutParams, which also chooses layoutRes. onViewCreated then inflates that layout
 * into inflatedView, and the bind methods fill its title, description, buttons and image. Button
 * and image taps open a link with ACTION_VIEW and call the host's onClose directly. The static
 * dismissWithDelay closes popupWindow now and notifies the host 300 ms later. The static
 * bindButton and loadImage helpers are also used by BannerPopup.
 */
package app.inapp.type;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import com.ralterel.sdk.R;

import app.inapp.model.ButtonConfig;
import app.inapp.model.ImageConfig;
import app.inapp.model.InAppMessage;
import app.inapp.model.TextConfig;
import app.inapp.ui.InAppPresenter;
import app.net.request.RequestManager;

import java.util.Arrays;

public class InAppFragment extends Fragment implements InAppContract {

    /**
     * Null when the arguments carry no message; presenter then stays null too.
     */
    public InAppMessage model;
    public InAppPresenter presenter;

    public String backgroundColor = "#CFD8DC";
    public View rootView;
    public View inflatedView;
    public FrameLayout frameLayout;
    public int layoutRes;

    public PopupWindow popupWindow;
    public TextView titleView;
    public TextView bodyView;
    public Button primaryButton;
    public Button secondaryButton;
    public ImageView imageView;
    public ImageView closeButton;

    /**
     * Set in onAttach and cleared in onDetach. DelayedDismissTask checks it for null; the link
     * listeners call it directly.
     */
    public InAppCloseCallback listener;

    /** @hide */
    public interface InAppCloseCallback {
        public void onClose();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // If the host activity does not implement InAppCloseCallback, this cast throws
        // ClassCastException.
        listener = (InAppCloseCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (listener != null)
            listener = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects the message under this key, so the fragment must be created with arguments.
        // Without a message the activity finishes and the fragment binds nothing.
        model = (InAppMessage) getArguments().getSerializable("InAppActivity.model");

        // Without a message the host activity is finished and presenter stays null, so onResume
        // skips binding.
        if (model == null) {
            getActivity().finish();
            return;
        }

        presenter = new InAppPresenter(model, this);
        // createLayoutParams sets layoutRes as a side effect; onViewCreated inflates that layout.
        presenter.settings = presenter.fragment.createLayoutParams(presenter.message.layout);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_in_app, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        frameLayout = view.findViewById(R.id.in_app_frame_layout);
        if (model == null) {
            return;
        }
        // frameLayout supplies layout params only; with attachToRoot false, the view is not added
        // here. Every bind method searches inflatedView, so they need this to have run.
        inflatedView = getLayoutInflater().inflate(layoutRes, frameLayout, false);
    }

    public void bindTitle(TextConfig titleModel) {
        Log.d("InAppFragment", "bindTitle: ");
        titleView = inflatedView.findViewById(R.id.text_view_title);
        if (titleModel.visible) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(titleModel.text);
            titleView.setTextColor(titleModel.color);
        } else {
            titleView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs inflatedView. A hidden description is GONE, so it takes no space.
     */
    public void bindDescription(TextConfig descriptionModel) {
        bodyView = inflatedView.findViewById(R.id.text_view_description);
        if (descriptionModel.visible) {
            bodyView.setVisibility(View.VISIBLE);
            bodyView.setText(descriptionModel.text);
            bodyView.setTextColor(descriptionModel.color);
        } else {
            bodyView.setVisibility(View.GONE);
        }
    }

    public void bindRightButton(ButtonConfig buttonModel) {
        primaryButton = inflatedView.findViewById(R.id.button_right);
        bindButton(primaryButton, buttonModel);
        // The right button opens its contentDescription value as a link and then calls the host's
        // onClose.
        primaryButton.setOnClickListener(new InAppOpenLinkListener(this, buttonModel));
    }

    public void bindLeftButton(ButtonConfig buttonModel) {
        secondaryButton = inflatedView.findViewById(R.id.button_left);
        bindButton(secondaryButton, buttonModel);
        // The left button also opens its contentDescription value and calls the host's onClose.
        secondaryButton.setOnClickListener(new InAppOpenUrlListener(this, buttonModel));
    }

    /**
     * A present image loads its url and opens its link when tapped.
     */
    public void bindImage(ImageConfig imageModel) {
        imageView = inflatedView.findViewById(R.id.image_view);
        if (imageModel.present && imageModel.url != null) {
            imageView.setVisibility(View.VISIBLE);
            loadImage(imageView, imageModel.url);
            // A tap opens imageModel.link and closes the in-app through the host's onClose.
            imageView.setOnClickListener(new OpenUrlDialogListener(this, imageModel));
        } else {
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * Text, text colour and background colour (for the model's states) of a button; a hidden
     * button is GONE.
     */
    public static void bindButton(Button button, ButtonConfig buttonModel) {
        // A hidden button gets no text or colours; it is only made GONE.
        if (!buttonModel.visible) {
            button.setVisibility(View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setText(buttonModel.text);
        button.setTextColor(buttonModel.textColor);
        int[][] states = buttonModel.getStates();
        int[] colors = new int[states.length];
        // Every state gets the same colour, so the tint never changes on press. For example, three
        // states give {bg, bg, bg}.
        Arrays.fill(colors, buttonModel.backgroundColor);
        ViewCompat.setBackgroundTintList(button, new ColorStateList(states, colors));
    }

    public static void loadImage(final ImageView view, String url) {
        // Volley decodes the image to at most 1200 by 1200 px with center-crop and ARGB_8888, and
        // delivers the bitmap on the main thread.
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                view.setImageBitmap(response);
            }
        }, 1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the error is only logged, and the view keeps whatever it showed
                // before.
                Log.w("InAppFragment", "image not loaded: " + error);
            }
        });
        // The request goes through the shared queue from RequestManager.getInstance.
        RequestManager.getInstance(view.getContext()).addToRequestQueue(request);
    }

    public static void dismissWithDelay(final InAppFragment fragment) {

        // The popup closes at once; only the host notification is delayed.
        if (fragment.popupWindow != null) {
            fragment.popupWindow.dismiss();
        }

        // new Handler() binds to the calling thread's Looper, so this must be called from a Looper
        // thread, such as the main thread in a click listener.
        final Handler handler = new Handler();
        // After 300 ms the host's onClose runs, unless the fragment has been detached in the
        // meantime.
        handler.postDelayed(new DelayedDismissTask(fragment), 300);
    }

    public LayoutParams createLayoutParams(DisplayType type) {
        LayoutParams params = new LayoutParams();
        // Only MODAL, FULL and IMAGE are handled. Any other type, such as HEADER, leaves layoutRes
        // unchanged and returns params with zero defaults; a null type throws
        // NullPointerException.
        switch (type) {
            case MODAL:
                layoutRes = R.layout.modal_item;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.backgroundColor = Integer.MIN_VALUE;
                params.gravity = Gravity.CENTER;
                // MODAL and FULL take focus; IMAGE sets focusable to false.
                params.focusable = true;
                break;
            case FULL:
                layoutRes = R.layout.full_screen_item;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.CENTER;
                params.backgroundColor = Integer.MIN_VALUE;
                params.focusable = true;
                break;
            case IMAGE:
                layoutRes = R.layout.image_item;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.backgroundColor = Integer.MIN_VALUE;
                params.gravity = Gravity.CENTER;
                params.focusable = false;
                break;
        }

        return params;
    }

    @Override
    public void onStop() {
        super.onStop();

        // The popup is closed whenever the fragment stops.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // presenter is null when no message was given. Otherwise the popup is bound again on every
        // resume.
        if (presenter != null) {
            presenter.bindPopup();
        }
    }
}
