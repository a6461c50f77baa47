/*
 * Shows another user's profile in a dialog and lets the local user follow or unfollow them.
 * Arguments carry the shown username and the starting follow state. onCreate reads the follow
 * state and the local username; onCreateDialog builds the view, fetches the profile and wires the
 * follow toggle. Each toggle updates the button label and follower count locally, calls
 * PubnubHandler, and then notifies every fragment of the host activity that implements
 * FollowActionInterface.
 */
package com.garrovel;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Displays and controls a popup containing the full User object details for a user.
 */
public class ProfilePopupFragment extends DialogFragment {

    /**
     * Argument keys: the username to show, which is required, and whether the local user already
     * follows that user.
     */
    public static final String PROFILE_POPUP_USERNAME_KEY = "profile_popup_username_key";
    public static final String PROFILE_POPUP_FOLLOW_KEY = "profile_popup_follow_key";
    public static final String TAG = "PopupFragment";

    String mUsername;
    FragmentManager mFragmentManager;
    /**
     * Current follow state; set once from arguments, then flipped by each tap.
     */
    boolean mIsFollowing;
    /**
     * Follower count shown in the dialog; set from the server response and moved by one on each
     * tap.
     */
    int mFollowersCount;
    String mLocalUsername;

    /**
     * Implemented by fragments that must react after the local user follows or unfollows someone
     * from this popup; receives the shown username.
     */
    public interface FollowActionInterface {
        void followAction(String followedUsername);
    }

    static ProfilePopupFragment newInstance(Bundle arguments) {
        ProfilePopupFragment frag = new ProfilePopupFragment();
        frag.setArguments(arguments);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance is not recreated on rotation and onCreate does not run again. The
        // toggled mIsFollowing and the adjusted count therefore survive instead of being reset
        // from arguments. onCreateDialog still runs again and rebuilds the view from them.
        setRetainInstance(true);
        mIsFollowing = getArguments().getBoolean(PROFILE_POPUP_FOLLOW_KEY);

        mLocalUsername = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(PubnubHandler.USERNAME_KEY, null);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because it becomes the dialog's content view on the next lines.
        View rootView = inflater.inflate(R.layout.fragment_profile_popup, null);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootView);

        // Taken from the activity that shows the dialog now, and used to reach sibling fragments
        // after a follow change.
        mFragmentManager = getActivity().getSupportFragmentManager();

        Bundle arguments = getArguments();
        mUsername = arguments.getString(PROFILE_POPUP_USERNAME_KEY);

        final CircleImageView profileImageView = (CircleImageView) rootView.findViewById(R.id.profile_popup_profile_image);
        ImageButton closeButton = (ImageButton) rootView.findViewById(R.id.profile_popup_close_button);
        final LinearLayout followArea = (LinearLayout) rootView.findViewById(R.id.profile_popup_follow_area);
        final LinearLayout followButton = (LinearLayout) rootView.findViewById(R.id.profile_popup_follow_button);

        // Hides the follow button on the user's own profile. mUsername must be non-null here, so
        // the username argument is required.
        if (mUsername.equals(mLocalUsername)) {
            followButton.setVisibility(View.GONE);
        }

        final TextView name = (TextView) rootView.findViewById(R.id.profile_popup_name);
        final TextView description = (TextView) rootView.findViewById(R.id.profile_popup_description);
        final TextView location = (TextView) rootView.findViewById(R.id.profile_popup_location);
        final ImageView locationPin = (ImageView) rootView.findViewById(R.id.profile_popup_location_pin);
        final TextView followers = (TextView) rootView.findViewById(R.id.profile_popup_followers);
        final TextView following = (TextView) rootView.findViewById(R.id.profile_popup_following);
        final TextView followButtonText = (TextView) rootView.findViewById(R.id.profile_popup_follow_button_text);

        TextView username = (TextView) rootView.findViewById(R.id.profile_popup_username);
        username.setText("@" + mUsername);

        String Url = "http://api.example/get_user_info";

        String encodedUrl = Uri.parse(Url).buildUpon()
                .appendQueryParameter("username", mUsername)
                .build()
                .toString();

        AsyncHttpClient followersClient = new AsyncHttpClient();

        // Same user-info request as the own-profile screen. On success it fills the views, reveals
        // the counts area and loads the picture. A JSON error is logged, and every field after it
        // stays unset.
        followersClient.get(encodedUrl, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                super.onSuccess(statusCode, headers, json);

                try {
                    name.setText(json.getString("name"));
                    name.setVisibility(View.VISIBLE);

                    description.setText(json.getString("description"));
                    if (!description.getText().equals("")) {
                        description.setVisibility(View.VISIBLE);
                    }

                    location.setText(json.getString("location"));
                    if (!location.getText().equals("")) {
                        location.setVisibility(View.VISIBLE);
                        locationPin.setVisibility(View.VISIBLE);
                    }

                    // Example: a response with followers_count 1 shows the singular form. After an
                    // unfollow tap the count becomes 0 and the plural form for 0 is shown.
                    mFollowersCount = json.getInt("followers_count");
                    following.setText(String.valueOf(json.getInt("following_count")) + " " +
                            getResources().getString(R.string.following));
                    followers.setText(String.valueOf(mFollowersCount) + " " +
                            getResources().getQuantityString(R.plurals.followers, mFollowersCount));
                    followArea.setVisibility(View.VISIBLE);
                    Picasso.with(getActivity())
                            .load(json.getString("profile_image_url").replace("_normal.", "."))
                            .placeholder(R.drawable.profile_picture_placeholder)
                            .resizeDimen(R.dimen.popup_profile_image_size, R.dimen.popup_profile_image_size)
                            .centerCrop()
                            .noFade()
                            .into(profileImageView);
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e);
                }
            }
        });

        // The label names the action a tap will perform, which is the opposite of the current
        // state.
        if (mIsFollowing) {
            followButtonText.setText(getActivity().getResources().getString(R.string.unfollow));
        } else {
            followButtonText.setText(getActivity().getResources().getString(R.string.follow));
        }
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The label is set for the next tap, the server call is made and the count moves
                // by one. Only then is the flag flipped, so the branch reads the state from before
                // the tap.
                if (mIsFollowing) {
                    followButtonText.setText(getActivity().getResources().getString(R.string.follow));
                    PubnubHandler.unfollowUser(mLocalUsername, mUsername);
                    mFollowersCount--;
                } else {
                    followButtonText.setText(getActivity().getResources().getString(R.string.unfollow));
                    PubnubHandler.followUser(mLocalUsername, mUsername);
                    mFollowersCount++;
                }

                mIsFollowing = !mIsFollowing;

                followers.setText(String.valueOf(mFollowersCount) + " " +
                        getResources().getQuantityString(R.plurals.followers, mFollowersCount));

                // Every fragment of the host activity that implements FollowActionInterface
                // receives the username so it can refresh its own data.
                List<Fragment> fragmentList = mFragmentManager.getFragments();
                for (Fragment fragment : fragmentList) {
                    if (fragment instanceof FollowActionInterface) {
                        ((FollowActionInterface) fragment).followAction(mUsername);
                    }
                }
            }
        });

        final View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() also fires any cancel listener set on the dialog.
                dialog.cancel();
            }
        };
        closeButton.setOnClickListener(cancelListener);

        ImageView profileAvatarCircle = (ImageView) rootView.findViewById(R.id.profile_popup_profile_avatar_circle);

        // The avatar circle's background must be a GradientDrawable shape, because it is cast and
        // recolored white here.
        GradientDrawable bgShape = (GradientDrawable) profileAvatarCircle.getBackground();
        bgShape.setColor(Color.parseColor("#ffffff"));

        // Sets the background of the dialog to a transparent color
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }
}
