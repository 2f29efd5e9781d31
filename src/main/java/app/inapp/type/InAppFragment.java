package app.inapp.type;

import android.content.Context;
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
import androidx.fragment.app.Fragment;

import com.ralterel.sdk.R;

import app.inapp.model.InAppMessage;
import app.inapp.model.TextConfig;
import app.inapp.ui.InAppPresenter;

public class InAppFragment extends Fragment implements InAppContract {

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

    public InAppCloseCallback listener;

    /** @hide */
    public interface InAppCloseCallback {
        public void onClose();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host activity must implement InAppCloseCallback, or attaching throws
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
        model = (InAppMessage) getArguments().getSerializable("InAppActivity.model");

        if (model == null) {
            getActivity().finish();
        }

        presenter = new InAppPresenter(model, this);
        presenter.settings = presenter.holder.createLayoutParams(presenter.model.layout);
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
        // layoutRes must be set by now. attachToRoot is false, so the view is not added to
        // frameLayout here.
        inflatedView = getLayoutInflater().inflate(layoutRes, frameLayout, false);
    }

    /**
     * Needs inflatedView. A hidden title is GONE, so it takes no space.
     */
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
     * The popup disappears at once, and onClose follows 300 ms later. new Handler() uses the
     * calling thread's Looper, so callers must be on a Looper thread.
     */
    public static void dismissWithDelay(final InAppFragment fragment) {

        if (fragment.popupWindow != null) {
            fragment.popupWindow.dismiss();
        }

        final Handler handler = new Handler();
        handler.postDelayed(new DelayedDismissTask(fragment), 300);
    }

    /**
     * MODAL and FULL fill the screen and take focus. IMAGE wraps its height and is not focusable.
     * A type outside these three leaves layoutRes unchanged and returns default params.
     */
    public LayoutParams createLayoutParams(DisplayType type) {
        LayoutParams params = new LayoutParams();
        switch (type) {
            case MODAL:
                layoutRes = R.layout.modal_item;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.margin = Integer.MIN_VALUE;
                params.gravity = Gravity.CENTER;
                params.focusable = true;
                break;
            case FULL:
                layoutRes = R.layout.full_screen_item;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.gravity = Gravity.CENTER;
                params.margin = Integer.MIN_VALUE;
                params.focusable = true;
                break;
            case IMAGE:
                layoutRes = R.layout.image_item;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.margin = Integer.MIN_VALUE;
                params.gravity = Gravity.CENTER;
                params.focusable = false;
                break;
        }

        return params;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Keeps the popup from outliving the visible activity. onResume binds it again.
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the popup is rebound after each stop.
        presenter.bindPopup();
    }
}
