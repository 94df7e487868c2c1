/*
 * Drives a two-page screen: page 0 is a timeline feed with a compose bar, and page 1 lists circle
 * members and devices, with remote actions for each kind of device. All view updates run on one
 * Handler. Background threads do the remote and database work, then post a result code back to it,
 * and sync codes from the core data object arrive on the same Handler while it is registered. The
 * Handler is registered in onResume and dropped in onPause, and the mOnResume flag makes it ignore
 * messages while paused. onCreateView must build every view before onResume runs refreshAll, which
 * starts the chain local sync, then remote sync, then adapter refresh.
 */
package com.talrato.smarthome.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talrato.smarthome.R;
import com.talrato.smarthome.adapter.TimelineMainListAdapter;
import com.talrato.smarthome.adapter.TimelineMainListAdapter.OnTimelineClickListener;
import com.talrato.smarthome.adapter.TimelineMemberListAdapter;
import com.talrato.smarthome.app.AppConfig;
import com.talrato.smarthome.app.AppContext;
import com.talrato.smarthome.app.AppCoreData;
import com.talrato.smarthome.app.AppException;
import com.talrato.smarthome.app.bean.MemoryInfo;
import com.talrato.smarthome.app.bean.Resource;
import com.talrato.smarthome.app.bean.SystemInfo;
import com.talrato.smarthome.app.bean.Timeline;
import com.talrato.smarthome.app.bean.TimelineComment;
import com.talrato.smarthome.app.bean.User;
import com.talrato.smarthome.app.bean.WanStatus;
import com.talrato.smarthome.dialog.InputTextDialog;
import com.talrato.smarthome.dialog.InputTextDialog.OnInputTextListener;
import com.talrato.smarthome.dialog.NumberSelectDialog;
import com.talrato.smarthome.dialog.NumberSelectDialog.OnBackgroundDoneListener;
import com.talrato.smarthome.dialog.OptionSelectDialog;
import com.talrato.smarthome.dialog.OptionSelectDialog.OnOptionSelectListener;
import com.talrato.smarthome.dialog.QRCodeDialog;
import com.talrato.smarthome.dialog.RecordingDialog;
import com.talrato.smarthome.dialog.ShowInfoDialog;
import com.talrato.smarthome.dialog.ShowPictureActivity;
import com.talrato.smarthome.dialog.TakePhotoDialog;
import com.talrato.smarthome.dialog.TakePhotoDialog.OnPhotoTakeListener;
import com.talrato.smarthome.interfacee.SearchBarInterface;
import com.talrato.smarthome.provider.MyAppContentHelper;
import com.talrato.smarthome.provider.MyAppContentProvider;
import com.talrato.smarthome.tools.AudioUtils;
import com.talrato.smarthome.tools.AudioUtils.OnAudioPlayListener;
import com.talrato.smarthome.tools.DebugUtils;
import com.talrato.smarthome.tools.MyAnimationUtils;
import com.talrato.smarthome.tools.NotifyUtils;
import com.talrato.smarthome.tools.TimeUtils;
import com.talrato.smarthome.tools.VideoUtils;
import com.talrato.smarthome.tools.VideoUtils.OnVideoPlayListener;
import com.talrato.smarthome.widget.ParallaxScollListView;
import com.talrato.smarthome.widget.ParallaxScollListView.OnRefreshListener;
import com.talrato.smarthome.widget.ProgressWheel;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One instance serves as listener for many sources: the pager and its tab indicator, the parallax
 * list's pull-to-refresh, item clicks on the member list, touches on the timeline list, and clicks
 * on the five buttons. onClick and onItemClick therefore tell sources apart by comparing the view
 * or parent against the stored fields.
 */
@SuppressLint("UseSparseArrays")
public class TimelineFragment extends BaseFragment implements OnPageChangeListener, SearchBarInterface, OnRefreshListener, OnItemClickListener, OnTouchListener, OnClickListener {

    private static final String TAG = "talrato-TimeLineFragment";

    /**
     * Lazily created by getInstance and kept for the life of the process, so every caller of
     * getInstance gets the same fragment object.
     */
    private static TimelineFragment mInstance = null;

    /**
     * Tab titles by page position: index 0 titles the timeline page and index 1 the member page,
     * read by the pager adapter's getPageTitle.
     */
    private static final Integer[] PAGE_TITTLE = {R.string.time_line_tittle, R.string.time_line_analyse};

    private AppContext mAppContext;

    private TimelinePagerAdapter mTimeLinePageAdapter;

    private ViewPager mTimelineViewPage;

    /**
     * Page views in pager order. Position 0 is the timeline page and position 1 the member page,
     * and both the pager adapter and onPageSelected rely on this order.
     */
    private List<View> mTimelinePageViewArray;

    private View mTimelinePageViewMain;

    private View mTimelinePageViewUserList;

    private TimelineMainListAdapter mTimelineMainListAdapter;

    /**
     * The timeline list with a header (cover image, progress wheel, score, messages) and a footer.
     * Its pull gestures come back through the OnRefreshListener methods below.
     */
    ParallaxScollListView mTimelineMainListView;

    private ProgressWheel mProgressWheel;

    private EditText mToSendText;

    private ImageButton mAudioButton;

    private ImageButton mAttachmentButton;

    private ImageButton mToSendButton;

    private InputMethodManager mInputManager;

    /**
     * True only between onResume and onPause. The Handler and both content observers test it first
     * and drop their work when it is false.
     */
    private boolean mOnResume;

    private TextView mTimelineHeadMessage;

    private TextView mTimelineHeadMessageCenter;

    private Animation mTextOutAnimation;

    private Animation mTextScrollAnimation;

    private Animation mScoreChangeAnimation;

    /**
     * Shown by refreshScoreView as a percentage, so 70 appears as "70%".
     */
    private int mTodayTotalScore = 70;

    private Button mTodayScoreView;

    /**
     * A single photo helper shared by two flows. Its request id ("addcomment" or the "headpic"
     * flow) and its tag (the target member) decide in onActivityResult whether a picture becomes a
     * new timeline entry or a device photo.
     */
    private TakePhotoDialog mTakePhotoDialog;

    /**
     * The member and device list on page 1. It is dimmed and disabled while a remote action runs
     * and re-enabled by the Handler case for that action's result.
     */
    public ListView mTimelineMemberListView;

    private TimelineMemberListAdapter mTimelineMemberListAdapter;

    private ImageButton mRefreshMemberListButton;

    private ImageButton mAddMemberButton;

    /******************************************* refresh modes *********************************************/
    private final int TIMELINE_REFRESH_MODE_ONTOP = 1000;

    private final int TIMELINE_REFRESH_MODE_ONBOTTOM = 2000;

    /**
     * Set to the top value by OnTopRefresh and to the bottom value by onBottomRefresh, and kept
     * until the next gesture. The remote END case reads it to decide whether to show the "updated
     * to" toast.
     */
    private int mCurrentRefreshMode = TIMELINE_REFRESH_MODE_ONTOP;

    /******************************************* handler messages *********************************************/
    private final int MESSAGE_BASE = 9000;

    /**
     * The fragment's own message codes run from 9001 to 9014. They share the Handler's switch with
     * the AppCoreData sync codes.
     */
    private final int SEND_TIMELINE_OK = MESSAGE_BASE + 1;

    private final int GET_INFO_OK = MESSAGE_BASE + 2;

    private final int DO_REBOOT_OK = MESSAGE_BASE + 3;

    private final int SHOW_INPUT_ALIAS_DIALOG = MESSAGE_BASE + 4;

    private final int DO_UPDATE_ALIAS_OK = MESSAGE_BASE + 5;

    private final int GET_USER_LIST_UNADOPT = MESSAGE_BASE + 6;

    private final int BIND_SN_OK = MESSAGE_BASE + 7;

    private final int GET_TV_SYSTEM_INFO_OK = MESSAGE_BASE + 8;

    private final int DO_POWER_ONOFF_OK = MESSAGE_BASE + 9;

    private final int DO_TV_SET_VOLUME_OK = MESSAGE_BASE + 10;

    private final int DO_TV_SET_CHANNEL_OK = MESSAGE_BASE + 11;

    private final int GET_COND_SYSTEM_INFO_OK = MESSAGE_BASE + 12;

    private final int DO_COND_SET_TEMPERATURE_OK = MESSAGE_BASE + 13;

    private final int USER_LIST_PHOTO_UPDATE = MESSAGE_BASE + 14;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment. Worker threads post their results here so that views and adapters
     * are only touched on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            DebugUtils.output(mAppContext, Log.DEBUG, TAG, "handleMessage what:" + msg.what + " mOnResume:" + mOnResume);

            // Messages are ignored while the fragment is not resumed
            if (!mOnResume)
                return;

            // AppCoreData cases starting with START or END, and the router info cases, are never
            // sent by this class. They arrive from outside while the Handler is registered. The
            // SYNC request cases are sent here by refreshAll, onPageSelected, the pull gestures
            // and the observers.
            switch (msg.what) {
                case AppCoreData.TIMELINE_SYNC_LOCAL_TIMELINE:
                    DebugUtils.output(mAppContext, Log.DEBUG, TAG, "TIMELINE_SYNC_LOCAL_TIMELINE");
                    // Only starts the local load. The finished data comes back as
                    // TIMELINE_SYNC_LOCAL_TIMELINE_END.
                    mAppContext.mCoreData.syncLocalTimelineThreadStart();
                    break;

                case AppCoreData.TIMELINE_SYNC_LOCAL_TIMELINE_END:
                    DebugUtils.output(mAppContext, Log.DEBUG, TAG, "TIMELINE_SYNC_LOCAL_TIMELINE_OK");

                    // Rebuilds the adapter's list entry by entry from the core data list. A null
                    // or empty source leaves it empty, and the footer is still hidden and the
                    // adapter notified.
                    mTimelineMainListAdapter.mTimelineInfoList.clear();
                    if ((mAppContext.mCoreData.mTimelineInfoList != null) && (mAppContext.mCoreData.mTimelineInfoList.size() > 0)) {
                        for (int i = 0; i < mAppContext.mCoreData.mTimelineInfoList.size(); i++) {
                            Timeline timelineInfo = mAppContext.mCoreData.mTimelineInfoList.get(i);
                            mTimelineMainListAdapter.mTimelineInfoList.add(timelineInfo);
                        }
                    }
                    // Newest entries first
                    if (mTimelineMainListAdapter.mTimelineInfoList.size() > 0) {
                        Collections.sort(mTimelineMainListAdapter.mTimelineInfoList, new Comparator<Timeline>() {

                            @Override
                            public int compare(Timeline lhs, Timeline rhs) {
                                // Inverted comparison, so larger timestamps sort first: timestamps
                                // 100, 300, 200 become 300, 200, 100. Equal timestamps return 0,
                                // and Collections.sort is stable, so they keep their loaded order.
                                return (lhs.timestamp < rhs.timestamp) ? 1 : ((lhs.timestamp == rhs.timestamp) ? 0 : -1);
                            }
                        });
                    }
                    mTimelineMainListView.setFootViewVisible(View.INVISIBLE);
                    mTimelineMainListAdapter.notifyDataSetChanged();

                    // Then fetch newer entries from the server
                    Message msgNext = Message.obtain();
                    msgNext.what = AppCoreData.TIMELINE_SYNC_REMOTE_TIMELINE;
                    // After showing local data, asks for everything from the last stored update up
                    // to now. The three values are handed in order to
                    // syncRemoteTimelineThreadStart by the TIMELINE_SYNC_REMOTE_TIMELINE case.
                    Long[] params = {mAppContext.mConfig.getTimelineLastUpdate(), mAppContext.mConfig.getTimeNow(), 0L};
                    msgNext.obj = params;
                    mHandler.sendMessage(msgNext);
                    break;

                case AppCoreData.TIMELINE_SYNC_REMOTE_TIMELINE_START:
                    // Guards against restarting a wheel that the pull gesture or an earlier sync
                    // already set spinning.
                    if (!mProgressWheel.isSpinning()) {
                        mProgressWheel.startSpin();
                    }
                    break;

                case AppCoreData.TIMELINE_SYNC_REMOTE_TIMELINE: {
                    DebugUtils.output(mAppContext, Log.DEBUG, TAG, "TIMELINE_SYNC_REMOTE_TIMELINE");
                    // The Long[3] built by the sender is unboxed positionally. Every sender in
                    // this class puts exactly three non-null values, so indexing 0 to 2 holds.
                    Long[] remoteParams = (Long[]) msg.obj;
                    mAppContext.mCoreData.syncRemoteTimelineThreadStart(remoteParams[0], remoteParams[1], remoteParams[2]);
                    break;
                }

                case AppCoreData.TIMELINE_SYNC_REMOTE_TIMELINE_END:
                    DebugUtils.output(mAppContext, Log.DEBUG, TAG, "TIMELINE_SYNC_REMOTE_TIMELINE_OK, current page:" + mTimelineViewPage.getCurrentItem());
                    // Applies only while the timeline page is showing. If the user is on the
                    // member page, the whole case is skipped, including stopping the progress
                    // wheel.
                    if (mTimelineViewPage.getCurrentItem() == 0) {
                        mTimelineMainListAdapter.mTimelineInfoList.clear();
                        if ((mAppContext.mCoreData.mTimelineInfoList != null) && (mAppContext.mCoreData.mTimelineInfoList.size() > 0)) {
                            for (int i = 0; i < mAppContext.mCoreData.mTimelineInfoList.size(); i++) {
                                Timeline timelineInfo = mAppContext.mCoreData.mTimelineInfoList.get(i);
                                mTimelineMainListAdapter.mTimelineInfoList.add(timelineInfo);
                            }
                        }
                        // Newest entries first
                        if (mTimelineMainListAdapter.mTimelineInfoList.size() > 0) {
                            Collections.sort(mTimelineMainListAdapter.mTimelineInfoList, new Comparator<Timeline>() {

                                @Override
                                public int compare(Timeline lhs, Timeline rhs) {
                                    return (lhs.timestamp < rhs.timestamp) ? 1 : ((lhs.timestamp == rhs.timestamp) ? 0 : -1);
                                }
                            });
                        }
                        mTimelineMainListView.setFootViewVisible(View.INVISIBLE);
                        mTimelineMainListAdapter.notifyDataSetChanged();
                        if (mCurrentRefreshMode == TIMELINE_REFRESH_MODE_ONTOP) {
                        }
                        else if (mCurrentRefreshMode == TIMELINE_REFRESH_MODE_ONBOTTOM) {
                            // Only after a pull at the bottom: reports how far back the timeline
                            // now reaches, using the earliest update time from config.
                            Toast.makeText(mAppContext, "更新至 " + TimeUtils.getTimeFriendlyDescription(mAppContext.mConfig.getTimelineEarliestUpdate()), Toast.LENGTH_SHORT).show();
                            mTimelineMainListView.setFootViewVisible(View.INVISIBLE);
                        }
                        // Refreshes the score text, clears notifications and stops the wheel, once
                        // the list is rebuilt.
                        refreshScoreView();
                        NotifyUtils.clear(mAppContext);
                        mProgressWheel.stopSpinning();

                        // On Wi-Fi only, an update check runs three seconds later. The activity is
                        // fetched again inside the runnable because the fragment may have been
                        // detached by then, and a null activity skips the check.
                        if (mAppContext.mSystem.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
                            new Handler().postDelayed(new Runnable() {
                                public void run() {
                                    FragmentActivity activity = getActivity();
                                    if (activity != null) {
                                        mAppContext.mUpgrade.checkAppUpdateOnSae(getActivity(), false, false);
                                    }
                                }
                            }, 3 * 1000);
                        }
                    }
                    break;

                case AppCoreData.TIMELINE_SYNC_REMOTE_USER_LIST:
                    DebugUtils.output(mAppContext, Log.DEBUG, TAG, "TIMELINE_SYNC_REMOTE_MEMBER_LIST, current page:" + mTimelineViewPage.getCurrentItem());
                    // Sent by onPageSelected for page 1. The result comes back as
                    // TIMELINE_SYNC_REMOTE_MEMBER_LIST_END.
                    mAppContext.mCoreData.syncRemoteMemberListThreadStart();
                    break;

                case AppCoreData.TIMELINE_SYNC_REMOTE_MEMBER_LIST_END:
                    DebugUtils.output(mAppContext, Log.DEBUG, TAG, "TIMELINE_SYNC_REMOTE_MEMBER_LIST_OK, current page:" + mTimelineViewPage.getCurrentItem());
                    // Rebuilt from the core data member list the same way as the timeline list. A
                    // null or empty source leaves the member list empty.
                    mTimelineMemberListAdapter.mUserInfoList.clear();
                    if ((mAppContext.mCoreData.mMemberInfoList != null) && (mAppContext.mCoreData.mMemberInfoList.size() > 0)) {
                        for (int i = 0; i < mAppContext.mCoreData.mMemberInfoList.size(); i++) {
                            User memberInfo = mAppContext.mCoreData.mMemberInfoList.get(i);
                            mTimelineMemberListAdapter.mUserInfoList.add(memberInfo);
                        }
                    }
                    // People are listed before devices
                    if (mTimelineMemberListAdapter.mUserInfoList.size() > 0) {
                        Collections.sort(mTimelineMemberListAdapter.mUserInfoList, new Comparator<User>() {

                            @Override
                            public int compare(User lhs, User rhs) {
                                // Each side scores 1 if its type is "humn" and 0 otherwise, and
                                // the result is rhs minus lhs. For a human lhs and a device rhs
                                // that is 0 - 1 = -1, so lhs goes first. Two humans or two devices
                                // give 0, and the stable sort keeps their order.
                                return ((rhs.type != null && rhs.type.equals("humn")) ? 1 : 0) - ((lhs.type != null && lhs.type.equals("humn")) ? 1 : 0);
                            }
                        });
                    }
                    mTimelineMemberListAdapter.notifyDataSetChanged();
                    // Replays the fade-and-slide item animation set up in onCreateView each time
                    // the list is reloaded.
                    mTimelineMemberListView.startLayoutAnimation();
                    break;

                case AppCoreData.TIMELINE_SYNC_ROUTERINFO:
                    DebugUtils.output(mAppContext, Log.DEBUG, TAG, "TIMELINE_SYNC_ROUTERINFO, current page:" + mTimelineViewPage.getCurrentItem());
                    break;

                case AppCoreData.TIMELINE_SYNC_ROUTERINFO_END:
                    // Overwrites the centre header text with host name and kernel. A later
                    // updateTimelineHeadMessage, for example from refreshAll, replaces it again.
                    if (mAppContext.mCoreData.mRouterInfo != null) {
                        String message = mAppContext.mCoreData.mRouterInfo.hostname + " " + mAppContext.mCoreData.mRouterInfo.kernel;
                        mTimelineHeadMessageCenter.setText(message);
                        mTimelineHeadMessageCenter.setVisibility(View.VISIBLE);
                    }
                    break;

                case SEND_TIMELINE_OK:
                    // Clearing the box fires afterTextChanged with empty text, which hides the
                    // send button and brings the attachment and audio buttons back.
                    mToSendText.setText("");
                    break;

                case GET_INFO_OK:
                    // Re-enables the list even when info is null, which happens when the remote
                    // call returned nothing. In that case no dialog opens.
                    enableUserListView();
                    String info = (String) msg.obj;
                    if ((info != null) && (info.length() > 0)) {
                        ShowInfoDialog showInfoDialog = ShowInfoDialog.newInstance(mAppContext, (String) msg.obj);
                        showInfoDialog.show(getActivity().getFragmentManager(), "");
                    }
                    break;

                case DO_REBOOT_OK:
                    enableUserListView();
                    Toast.makeText(mAppContext, "正在重启，请稍候", Toast.LENGTH_SHORT).show();
                    break;

                case SHOW_INPUT_ALIAS_DIALOG:
                    // Routed through the Handler so that the alias dialog is always shown from the
                    // Handler's thread, whichever thread sent the request.
                    User userInfo = (User) msg.obj;
                    if (userInfo != null)
                        showInputAliasDialog(userInfo);
                    break;

                case DO_UPDATE_ALIAS_OK:
                    enableUserListView();
                    Toast.makeText(mAppContext, "修改昵称成功", Toast.LENGTH_SHORT).show();
                    // Re-syncs the member list so that the new alias shows up.
                    mAppContext.mCoreData.syncRemoteMemberListThreadStart();
                    break;

                case GET_USER_LIST_UNADOPT:
                    User[] userList = (User[]) msg.obj;
                    // An empty array is reported here. The worker thread in onClick posts nothing
                    // at all when the remote call returns null.
                    if ((userList == null) || (userList.length == 0)) {
                        Toast.makeText(mAppContext, "没有可添加的设备", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    showUserListUnadopt(userList);
                    break;

                case BIND_SN_OK:
                    // Sent after a bind attempt whether or not it threw, so the member list is
                    // re-synced in both cases.
                    mHandler.sendEmptyMessage(AppCoreData.TIMELINE_SYNC_REMOTE_USER_LIST);
                    break;

                case GET_TV_SYSTEM_INFO_OK:
                    enableUserListView();
                    Object[] obj = (Object[]) msg.obj;
                    // The worker thread sends null when either the system info or the user was
                    // missing. The length check then skips the dialog, but the list is still
                    // re-enabled.
                    if ((obj != null) && (obj.length == 2)) {
                        SystemInfo systemInfo = (SystemInfo) obj[0];
                        User user = (User) obj[1];
                        showTvActionListDialog(systemInfo, user);
                    }
                    break;

                case GET_COND_SYSTEM_INFO_OK:
                    enableUserListView();
                    Object[] obj1 = (Object[]) msg.obj;
                    if ((obj1 != null) && (obj1.length == 2)) {
                        SystemInfo systemInfo = (SystemInfo) obj1[0];
                        User user = (User) obj1[1];
                        showCondActionListDialog(systemInfo, user);
                    }
                    break;

                case DO_POWER_ONOFF_OK:
                    enableUserListView();
                    // arg1 holds the state that was just sent: 0 gives the "switched off" toast
                    // and any other value the "switched on" toast.
                    if (msg.arg1 == 0)
                        Toast.makeText(mAppContext, "关闭成功", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(mAppContext, "打开成功", Toast.LENGTH_SHORT).show();
                    break;

                case DO_TV_SET_VOLUME_OK:
                    enableUserListView();
                    Toast.makeText(mAppContext, "调整电视音量成功", Toast.LENGTH_SHORT).show();
                    break;

                case DO_TV_SET_CHANNEL_OK:
                    enableUserListView();
                    Toast.makeText(mAppContext, "调整电视节目成功", Toast.LENGTH_SHORT).show();
                    break;

                case DO_COND_SET_TEMPERATURE_OK:
                    enableUserListView();
                    Toast.makeText(mAppContext, "调节温度成功", Toast.LENGTH_SHORT).show();
                    break;

                case USER_LIST_PHOTO_UPDATE:
                    // Sent by onTakeDevicePicture only after a successful upload. The member list
                    // is re-synced to load the new photo.
                    enableUserListView();
                    Toast.makeText(mAppContext, "修改头像成功", Toast.LENGTH_SHORT).show();
                    mAppContext.mCoreData.syncRemoteMemberListThreadStart();
                    break;

                default:
                    break;
            }
        }

    };

    /**
     * Both listeners ask the host to show its right menu when their animation ends. The cast
     * requires the fragment to be hosted by MainActivity.
     */
    final AnimationListener appendButtonOutlistener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ((MainActivity) getActivity()).showRightMenu();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    final AnimationListener appendButtonInlistener = new AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ((MainActivity) getActivity()).showRightMenu();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Not synchronized. The static field holds the first instance created, and every later call
     * returns that instance.
     */
    public static TimelineFragment getInstance() {
        if (mInstance == null) {
            mInstance = new TimelineFragment();
        }
        return mInstance;
    }

    /**
     * The theme is applied to the host activity, presumably for the tab indicator styles, before
     * onCreateView inflates anything. mAppContext is set here and used by every later callback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onCreate");
        super.onCreate(savedInstanceState);
        getActivity().setTheme(R.style.StyledIndicators);
        mAppContext = (AppContext)getActivity().getApplication( );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onConfigurationChanged");
    }

    @Override
    public void onDestroy() {
        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Builds both pager pages up front and keeps them in mTimelinePageViewArray. It wires the
     * compose bar, the list header and footer, the adapters and their callbacks, the pager with
     * its tab indicator, and two content observers. The Handler and all field-based callbacks
     * assume these fields are set, so they must not run before this method.
     */
    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onCreateView savedInstanceState:" + savedInstanceState);
        mInputManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = inflater.inflate(R.layout.timeline_fragment, container,false);
        mTakePhotoDialog = TakePhotoDialog.newInstance(mAppContext);

        // When this animation ends, the header message is cleared and hidden through
        // setTimelineHeadMessage("").
        mTextOutAnimation = MyAnimationUtils.createTextOutAnimation(getActivity());
        mTextOutAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setTimelineHeadMessage("");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // The scroll animation is started by doingOnTopRefresh and cleared by beforeOnTopRefresh.
        // When the score animation ends, the score text is redrawn.
        mTextScrollAnimation = MyAnimationUtils.createTextScrollAnimation(getActivity());
        mScoreChangeAnimation = MyAnimationUtils.createScoreChangeAnimation(getActivity());
        mScoreChangeAnimation.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                refreshScoreView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mTimelinePageViewArray = new ArrayList<View>();

        // Timeline page
        mTimelinePageViewMain = inflater.inflate(R.layout.timeline_main, null);
        mTimelinePageViewArray.add(mTimelinePageViewMain);

        // Text input
        mToSendText = (EditText)mTimelinePageViewMain.findViewById(R.id.to_text);
        // Swaps the compose bar between two states: any text shows only the send button, and empty
        // text shows the attachment and audio buttons. Click listeners are re-attached to
        // whichever buttons become visible.
        mToSendText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) { // text entered: show the send button only
                    mAttachmentButton.setVisibility(View.GONE);
                    mAudioButton.setVisibility(View.GONE);
                    mToSendButton.setVisibility(View.VISIBLE);
                    mToSendButton.setOnClickListener(TimelineFragment.this);
                }
                else {
                    // Reached both when the user deletes all text and when SEND_TIMELINE_OK clears
                    // the box after sending.
                    mToSendButton.setVisibility(View.GONE);
                    mAttachmentButton.setVisibility(View.VISIBLE);
                    mAttachmentButton.setOnClickListener(TimelineFragment.this);
                    mAudioButton.setVisibility(View.VISIBLE);
                    mAudioButton.setOnClickListener(TimelineFragment.this);
                }
            }
        });

        // Send button
        mToSendButton = (ImageButton)mTimelinePageViewMain.findViewById(R.id.send_btn);
        mToSendButton.setOnClickListener(this);

        // Audio button
        mAudioButton = (ImageButton)mTimelinePageViewMain.findViewById(R.id.audio_btn);
        mAudioButton.setOnClickListener(this);

        // Attachment button
        mAttachmentButton = (ImageButton)mTimelinePageViewMain.findViewById(R.id.attachment_btn);
        mAttachmentButton.setOnClickListener(this);

        mTimelineMainListView = (ParallaxScollListView)mTimelinePageViewMain.findViewById(R.id.timeline_main_list);
        // The header is inflated with a null parent, so it takes no layout params from the list.
        View listHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.timeline_listview_header, null);   
        mProgressWheel = (ProgressWheel)listHeaderView.findViewById(R.id.progressWheel);
        mTodayScoreView = (Button)listHeaderView.findViewById(R.id.today_score);
        // Needs mTodayScoreView, so it must come after the findViewById above.
        refreshScoreView();        
        ImageView stretchImageView = (ImageView)listHeaderView.findViewById(R.id.cover_image);
        mTimelineHeadMessage = (TextView)listHeaderView.findViewById(R.id.timeline_head_message);
        mTimelineHeadMessage.setVisibility(View.INVISIBLE);
        mTimelineHeadMessageCenter = (TextView)listHeaderView.findViewById(R.id.timeline_head_message_center);
        // Fills the centre header text with the circle name, or an empty name when the circle is
        // not ready.
        updateTimelineHeadMessage();

        View listFooterView = getActivity().getLayoutInflater().inflate(R.layout.timeline_listview_footer, null);

        // The stretch image and wheel are given to the parallax list so that pulling can resize
        // the cover and drive the wheel. Header and footer are added before setAdapter, which
        // older ListView versions require.
        mTimelineMainListView.setParallaxImageView(stretchImageView, mProgressWheel);
        mTimelineMainListView.addHeaderView(listHeaderView);
        mTimelineMainListView.addFooterView(listFooterView);
        // The footer starts hidden. The sync END cases hide it again after every load.
        listFooterView.setVisibility(View.INVISIBLE);

        mTimelineMainListView.setOnRefreshListener(this);
        mTimelineMainListView.setOnItemClickListener(this);
        mTimelineMainListView.setOnTouchListener(this);
        // Main-list touches go to onTouch, which returns false, so scrolling and clicks behave as
        // normal.
        mTimelineMainListView.setFastScrollEnabled(true);

        // The adapter reports item events through this callback. Each handler opens a dialog or
        // starts playback, using the platform fragment manager of the host activity.
        mTimelineMainListAdapter = new TimelineMainListAdapter(getActivity(), new OnTimelineClickListener() {

            @Override
            public void onTimelineClick(Timeline timelineInfo) {
                // A tap on an entry opens the comment dialog for that entry's id, with the
                // remaining arguments null.
                TimelineAddCommentDialog addCommentDialog = TimelineAddCommentDialog.newInstance(timelineInfo.id, null, null, null, null);
                addCommentDialog.show(getActivity().getFragmentManager(), "");
            }

            @Override
            public void onTimelineLongClick(Timeline timelineInfo) {
                // A long press opens the recorder for that entry's id. The audio button passes 0
                // instead.
                RecordingDialog recordingDialog = RecordingDialog.newInstance(mAppContext, timelineInfo.id);
                recordingDialog.show(getActivity().getFragmentManager(), "");
            }

            @Override
            public void onCommentImageClick(String fileName) {
                ShowPictureActivity.show(getActivity(), fileName);
            }

            @Override
            public void onAudioClick(final Button playBtn, String fileName) {
                // Uses the comment's audioHandler as a play/stop toggle. Null starts a new player
                // and stores it, a stored player is stopped, and onStop clears it so that the next
                // click plays again. The comment is read from the button's tag, so the adapter
                // must set that tag.
                TimelineComment commentInfo = (TimelineComment)playBtn.getTag();
                if (commentInfo.audioHandler == null) {
                    AudioUtils audioTools = new AudioUtils(mAppContext);
                    commentInfo.audioHandler = audioTools;
                    audioTools.startAudioPlay(fileName, new OnAudioPlayListener() {

                        @Override
                        public void onDownload() {
                            playBtn.setText("正在下载");
                        }

                        @Override
                        public void onPlay() {
                            // setCompoundDrawables uses the drawable's own bounds, so they are set
                            // to 48x48 first or the icon would not be sized.
                            Drawable stopImage = playBtn.getResources().getDrawable(R.drawable.z1); 
                            stopImage.setBounds(0, 0, 48, 48);
                            playBtn.setCompoundDrawables(stopImage, null, null, null);
                            playBtn.setText("正在播放");
                        }

                        @Override
                        public void onStop(int duration) {
                            Drawable stopImage = playBtn.getResources().getDrawable(R.drawable.z3); 
                            stopImage.setBounds(0, 0, 48, 48);
                            playBtn.setCompoundDrawables(stopImage, null, null, null);
                            // Integer division truncates: a duration of 4500 ms is shown as 4
                            // seconds.
                            playBtn.setText(duration / 1000 + "秒");
                            TimelineComment commentInfo = (TimelineComment)playBtn.getTag();
                            commentInfo.audioHandler = null;
                        }
                    });
                }
                else {
                    commentInfo.audioHandler.stopAudioPlay();
                }
            }

            @Override
            public void onCommentPhotoClick(int timelineId, String userName) {
                TimelineAddCommentDialog addCommentDialog = TimelineAddCommentDialog.newInstance(timelineId, userName, null, null, null);
                addCommentDialog.show(getActivity().getFragmentManager(), "");
            }

            @Override
            public void onVideoClick(View videoView, final ImageView playImage, final TextView hintView, TextureView preview, String fileName) {
                // A VideoUtils is created once per comment and reused on later clicks. The surface
                // texture comes from the preview's tag, which the adapter must have set.
                TimelineComment commentInfo = (TimelineComment)videoView.getTag();
                if (commentInfo.videoHandler == null) {
                    VideoUtils videoTools = new VideoUtils(mAppContext);
                    commentInfo.videoHandler = videoTools;
                }
                SurfaceTexture surfaceTexture = (SurfaceTexture)preview.getTag();
                new Surface(surfaceTexture).release();
                commentInfo.videoHandler.startVideoPlay(surfaceTexture, fileName, new OnVideoPlayListener() {

                    @Override
                    public void onDownload() {
                        playImage.setVisibility(View.GONE);
                        hintView.setVisibility(View.VISIBLE);
                        hintView.setText("正在下载");
                    }

                    @Override
                    public void onPlay() {
                        playImage.setVisibility(View.GONE);
                        hintView.setVisibility(View.GONE);
                        hintView.setText("");
                    }

                    @Override
                    public void onStop(int duration) {
                        // Only the play icon comes back on stop. The hint keeps whatever onPlay or
                        // onDownload last set.
                        playImage.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
        mTimelineMainListView.setAdapter(mTimelineMainListAdapter);

        // Member list page
        mTimelinePageViewUserList = inflater.inflate(R.layout.timeline_member_list, null);
        mTimelinePageViewArray.add(mTimelinePageViewUserList);
        mTimelineMemberListView = (ListView)mTimelinePageViewUserList.findViewById(R.id.timeline_member_list);
        mTimelineMemberListAdapter = new TimelineMemberListAdapter(getActivity());
        mTimelineMemberListView.setAdapter(mTimelineMemberListAdapter);
        mTimelineMemberListView.setOnItemClickListener(this);
        // Item appearance animation
        AnimationSet setMemberList = new AnimationSet(true);
        Animation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(50);
        setMemberList.addAnimation(alphaAnimation);
        Animation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, 
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(100);
        setMemberList.addAnimation(translateAnimation);
        LayoutAnimationController controllerDeviceList = new LayoutAnimationController(setMemberList, 0.5f);
        mTimelineMemberListView.setLayoutAnimation(controllerDeviceList);

        mRefreshMemberListButton = (ImageButton)mTimelinePageViewUserList.findViewById(R.id.refresh_member_list_button);
        mRefreshMemberListButton.setOnClickListener(this);
        // Dims and disables the list while the refresh button is pressed or dragged, and restores
        // it on any other action such as up or cancel. Returning false lets the click still reach
        // onClick.
        mRefreshMemberListButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN)) {
                    diableUserListView();
                }
                else {
                    enableUserListView();
                }
                return false;
            }
        });

        mAddMemberButton = (ImageButton)mTimelinePageViewUserList.findViewById(R.id.add_member_button);
        mAddMemberButton.setOnClickListener(this);
        // A long press adds a device by its serial, typed or scanned.
        mAddMemberButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                QRCodeDialog.newInstance(mAppContext).show(getActivity().getFragmentManager(), "");
                return true;
            }
        });

        // Pager
        mTimelineViewPage = (ViewPager)view.findViewById(R.id.timeline_pager);
        mTimeLinePageAdapter = new TimelinePagerAdapter();
        mTimelineViewPage.setAdapter(mTimeLinePageAdapter);
        mTimelineViewPage.setCurrentItem(0);

        mTimelineViewPage.setOnPageChangeListener(this);
        TabPageIndicator timelinePageindicator = (TabPageIndicator)getActivity().findViewById(R.id.indicator);
        // setViewPager makes the indicator the pager's page-change listener. The fragment then
        // registers with the indicator, which passes page events on to onPageSelected.
        timelinePageindicator.setViewPager(mTimelineViewPage);
        timelinePageindicator.setOnPageChangeListener(this);

        // Observe timeline changes
        TimelineObserver timelineObserver = new TimelineObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(MyAppContentProvider.CONTENT_URI_TIMELINE, true, timelineObserver);

        // Observe comment changes
        TimelineCommentObserver timelineCommentObserver = new TimelineCommentObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(MyAppContentProvider.CONTENT_URI_TIMELINE_COMMENT, true, timelineCommentObserver);

        return view;
    }

    @Override
    public void onDestroyView() {
        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onResume");
        // The flag is set and the Handler registered before refreshAll, so the local sync message
        // it sends is not dropped.
        mOnResume = true;
        mAppContext.mCoreData.registerHandler(mHandler);
        refreshAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onPause");
        mOnResume = false;
        // Cleared together with the registration, so results that arrive while paused are ignored
        // instead of touching stopped views.
        mAppContext.mCoreData.unregisterHandler(mHandler);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onPageSelected position:" + position);
        // Each page loads its data when selected: page 0 reloads the local timeline and page 1
        // fetches the member list. A pending request of the same kind is removed first, so fast
        // swiping queues at most one of each.
        switch (position) {
            case 0:
                mHandler.removeMessages(AppCoreData.TIMELINE_SYNC_LOCAL_TIMELINE);
                Message msg = Message.obtain();
                msg.what = AppCoreData.TIMELINE_SYNC_LOCAL_TIMELINE;
                mHandler.sendMessage(msg);
            break;

            case 1:
                mHandler.removeMessages(AppCoreData.TIMELINE_SYNC_REMOTE_USER_LIST);
                Message msg1 = Message.obtain();
                msg1.what = AppCoreData.TIMELINE_SYNC_REMOTE_USER_LIST;
                mHandler.sendMessage(msg1);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBeginTimeSet() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onActivityResult requestCode:" + requestCode);
        // Every successful result is handed to the photo dialog, and the request id decides where
        // the picture goes. "addcomment", set by the attachment button, posts a new entry; any
        // other id updates the photo of the stored device. A cancelled camera starts no crop.
        if (resultCode == Activity.RESULT_OK) {
        // The photo dialog hands the saved image name and the request id back through the
        // listener.
        mTakePhotoDialog.onActivityResult(this, requestCode, new OnPhotoTakeListener() {

            @Override
            public void onPhotoTake(String imgName, String requestId) {
                if (requestId.equals("addcomment")) {
                    onTakeAddCommentPicture(imgName);
                }
                else {
                    onTakeDevicePicture(imgName);                   
                }
            }
        });
        }
    }

    /**
     * Runs on a new thread. It uploads the cached image for the member stored as the photo
     * dialog's tag, which the device menus set when they open the picker. A null or empty name, a
     * missing file or an upload without a URL ends quietly, posts nothing and leaves the cached
     * user unchanged.
     */
    private void onTakeDevicePicture(final String imgName) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if ((imgName != null) && (imgName.length() > 0)) {
                    File protraitFile = new File(AppConfig.CACHE_PATH + imgName);
                    // The image is looked up under the app cache path by name, so the photo dialog
                    // must have saved it there.
                    if ((protraitFile != null) && protraitFile.exists()) {
                        // Upload the new photo for the selected member
                        User userInfo = (User)mTakePhotoDialog.getTag();
                        DebugUtils.output(mAppContext, Log.DEBUG, TAG, " update user remote photo:" + imgName);
                        Resource userPhoto = mAppContext.mRemote.updateUserPhotoByUid(userInfo.uid, imgName, protraitFile);
                        // On success, the new URL is written to the member and the login cache,
                        // and the Handler is told to re-sync the member list.
                        if (userPhoto != null && userPhoto.url != null && userPhoto.url.length() > 0) {
                            userInfo.photo = userPhoto.url;
                            mAppContext.mLogin.putUserToCache(userInfo.uid, userInfo);
                            mHandler.sendEmptyMessage(USER_LIST_PHOTO_UPDATE);
                        }
                    }
                }
            }

        }).start();
    }

    /**
     * Runs on a new thread. It posts a picture as a new timeline entry plus one comment holding
     * the image, both with the same timestamp. The entry must be inserted first because its
     * returned id becomes the comment's timelineId. Each insert fires a content observer, and
     * their shared one-second delay merges the two into a single reload.
     */
    private void onTakeAddCommentPicture(final String imgName) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if ((imgName != null) && (imgName.length() > 0)) {
                    long timestamp = Calendar.getInstance().getTimeInMillis();
                    Timeline timelineInfo = new Timeline();
                    timelineInfo.uid = mAppContext.mLogin.getUid();
                    timelineInfo.cid = mAppContext.mLogin.getCid();
                    timelineInfo.timestamp = timestamp;
                    timelineInfo.value = "更新了图片";
                    timelineInfo.username = mAppContext.mLogin.mUser.account;
                    int timelineId = MyAppContentHelper.insertTimeline(mAppContext, timelineInfo);

                    // Attach the picture as a comment of the new entry
                    TimelineComment timelineCommentInfo = new TimelineComment();
                    timelineCommentInfo.timestamp = timestamp;
                    timelineCommentInfo.timelineId = timelineId; 
                    timelineCommentInfo.text = "";
                    timelineCommentInfo.image = imgName;
                    timelineCommentInfo.uid = mAppContext.mLogin.getUid();
                    timelineCommentInfo.cid = mAppContext.mLogin.getCid();
                    timelineCommentInfo.userName = mAppContext.mLogin.mUser.account;
                    MyAppContentHelper.insertTimelineComment(mAppContext, timelineCommentInfo);
                }
            }
        }).start();
    }

    /**
     * Only member list clicks are handled. Timeline list items report through the adapter callback
     * instead. Human entries open a message menu, and router, TV and climate devices open their
     * own menu, but only when online is non-zero. Any other type is ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "onItemClick");
        if (parent.equals(mTimelineMemberListView)) {
            User userInfo = mTimelineMemberListAdapter.getItem(position);
            // Calls equals on type directly, so every member in the list must have a non-null type
            // here, unlike the sort comparator, which accepts null.
            if (userInfo.type.equals("humn")) {
                doHumnAction(userInfo);
            }
            else if (userInfo.type.equals("rout")) {
                if (userInfo.online == 0) {
                    Toast.makeText(mAppContext, "设备处于离线状态，暂时无法访问", Toast.LENGTH_SHORT).show();
                }
                else {
                    doRouterAction(userInfo);
                }
            }
            else if (userInfo.type.equals("tv")) {
                if (userInfo.online == 0) {
                    Toast.makeText(mAppContext, "设备处于离线状态，暂时无法访问", Toast.LENGTH_SHORT).show();
                }
                else {
                    doTvAction(userInfo);
                }
            }
            else if (userInfo.type.equals("cond")) {
                if (userInfo.online == 0) {
                    Toast.makeText(mAppContext, "设备处于离线状态，暂时无法访问", Toast.LENGTH_SHORT).show();
                }
                else {
                    doCondAction(userInfo);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        DebugUtils.output(mAppContext, Log.DEBUG, TAG, "TimelineFragmen onClick:" + v);
        // The keyboard is hidden at once on the view thread, and the entry is written on a new
        // thread. Empty text writes nothing and posts nothing. After a successful write,
        // SEND_TIMELINE_OK clears the box, and the timeline observer reloads the list.
        if (v.equals(mToSendButton)) {
            mInputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String sendText = mToSendText.getText().toString();
                    if ((sendText != null) && (sendText.length() > 0)) {
                        Timeline timelineInfo = new Timeline();
                        timelineInfo.uid = mAppContext.mLogin.getUid();
                        timelineInfo.cid = mAppContext.mLogin.getCid();
                        timelineInfo.timestamp = Calendar.getInstance().getTimeInMillis();
                        timelineInfo.value = sendText;
                        timelineInfo.username = mAppContext.mLogin.mUser.account;
                        MyAppContentHelper.insertTimeline(mAppContext, timelineInfo);
                        mHandler.sendEmptyMessage(SEND_TIMELINE_OK);
                    }
                }
            }).start();
        }
        else if (v.equals(mAudioButton)) {
            // A timeline id of 0 is passed, where a long press on an entry passes that entry's id.
            RecordingDialog recordingDialog = RecordingDialog.newInstance(mAppContext, 0);
            recordingDialog.show(getActivity().getFragmentManager(), "");
        }
        else if (v.equals(mAttachmentButton)) {
            ArrayList<String> imageFromList = new ArrayList<String>();
            imageFromList.add("相册");
            imageFromList.add("拍照");
            imageFromList.add("视频");
            // Only the first option is pre-selected. Gallery and camera go through the photo
            // dialog, and video starts CaptureVideoActivity with a timeline id of 0.
            boolean[] selectArray = new boolean[3];
            selectArray[0] = true;

            OnOptionSelectListener onSingleSelectListener = new OnOptionSelectListener() {

                @Override
                public void onFirstSelect(Object obj, int position) {
                    if (position == 0) { // pick from gallery
                        mTakePhotoDialog.startActionPick(TimelineFragment.this, 0, 0, 500);
                    }
                    else if (position == 1) { // take a photo
                        mTakePhotoDialog.startActionCamera(TimelineFragment.this, 0, 0, 500);
                    }
                    else if (position == 2) {
                        Intent intent = new Intent(getActivity(), CaptureVideoActivity.class);
                        intent.putExtra("timelineId", 0);
                        startActivity(intent);
                    }
                }

                @Override
                public void onMultiSelect(Object obj, boolean[] select) {
                }

            };

            OptionSelectDialog singleSelectDialog= OptionSelectDialog.newInstance(getActivity(), imageFromList, selectArray, onSingleSelectListener, 0);            
            singleSelectDialog.show(getActivity().getFragmentManager(), "");
            // Set right after the chooser opens and before any picture can return, so that
            // onActivityResult sends the picture to onTakeAddCommentPicture.
            mTakePhotoDialog.setRequestId("addcomment");
        }
        else if (v.equals(mRefreshMemberListButton)) {
            // Only starts the sync. The member list updates when
            // TIMELINE_SYNC_REMOTE_MEMBER_LIST_END arrives.
            mAppContext.mCoreData.syncRemoteMemberListThreadStart();
        }
        else if (v.equals(mAddMemberButton)) {
            // Fetches devices not yet adopted on a new thread and posts them to the Handler, which
            // offers them in showUserListUnadopt.
            new Thread(new Runnable() { 
                @Override 
                public void run() {
                    User[] userList = mAppContext.mRemote.getUserListUnadopt();
                    if (userList != null) {
                        Message msg = Message.obtain();
                        msg.obj = userList;
                        msg.what = GET_USER_LIST_UNADOPT;
                        mHandler.sendMessage(msg);
                    }
                } 
            }).start();
        }
    }

    /**
     * ViewPager reports onPageSelected only when the page actually changes, so asking for the
     * current page again starts no sync.
     */
    public void switchToViewPage(int page) {
        mTimelineViewPage.setCurrentItem(page);
    }

    @Override
    public void beforeOnTopRefresh() {
        DebugUtils.output(mAppContext, DebugUtils.MODE_LOGCAT, TAG, "beforeOnTopRefresh");
        // Stops the header scroll animation that doingOnTopRefresh started, before a new pull
        // begins.
        mTimelineHeadMessage.clearAnimation();
    }

    @Override
    public void onBottomRefresh() {
        DebugUtils.output(mAppContext, DebugUtils.MODE_LOGCAT, TAG, "onBottomRefresh");
        // The mode is set before the request so that the remote END case shows the "updated to"
        // toast for this load.
        mCurrentRefreshMode = TIMELINE_REFRESH_MODE_ONBOTTOM;
        Message msg = Message.obtain();
        msg.what = AppCoreData.TIMELINE_SYNC_REMOTE_TIMELINE;
        // A bottom pull asks for older entries: 0, the earliest update time in config, and the
        // configured cross length, in the order the remote sync case passes them on.
        Long[] params = {0L, mAppContext.mConfig.getTimelineEarliestUpdate(), mAppContext.mConfig.mTimelineCrossLen};
        msg.obj = params;
        mHandler.sendMessage(msg);
    }

    @Override
    public void readyOnTopRefresh() {
        DebugUtils.output(mAppContext, DebugUtils.MODE_LOGCAT, TAG, "readyOnTopRefresh");
    }

    @Override
    public void OnTopRefresh() {
        DebugUtils.output(mAppContext, DebugUtils.MODE_LOGCAT, TAG, "OnTopRefresh");
        // A top pull asks for newer entries, with the same arguments the local sync END case uses:
        // the last update time, now, and 0.
        mCurrentRefreshMode = TIMELINE_REFRESH_MODE_ONTOP;
        Message msg = Message.obtain();
        msg.what = AppCoreData.TIMELINE_SYNC_REMOTE_TIMELINE;
        Long[] params = {mAppContext.mConfig.getTimelineLastUpdate(), mAppContext.mConfig.getTimeNow(), 0L};
        msg.obj = params;
        mHandler.sendMessage(msg);
    }

    @Override
    public void cancelOnTopRefresh() {
    }

    @Override
    public void doingOnTopRefresh() {
        DebugUtils.output(mAppContext, DebugUtils.MODE_LOGCAT, TAG, "doingOnTopRefresh");
        // Runs the header scroll animation while the top refresh is in progress.
        mTimelineHeadMessage.startAnimation(mTextScrollAnimation);
    }

    private void refreshScoreView() {
        mTodayScoreView.setText(mTodayTotalScore + "%");
    }

    /**
     * Shows the given message in the list header, or hides it when empty.
     * 
     * @param message
     */
    private void setTimelineHeadMessage(final String message) {
        if ((message != null) && (message.length() > 0)) {
            mTimelineHeadMessage.setVisibility(View.VISIBLE);
            mTimelineHeadMessage.setText(message);
        }
        else {
            mTimelineHeadMessage.setVisibility(View.INVISIBLE);
            mTimelineHeadMessage.setText("");
        }
    }

    /**
     * Builds the centre header as HTML and shows it as a Spanned. "%%" in the format gives a
     * literal percent sign. The format is filled with the circle name, or empty text if the circle
     * is not ready, followed by three literal values.
     */
    private void updateTimelineHeadMessage() {
        String TEXT_FORMAT = "";
        TEXT_FORMAT += "<big> %s </big>";
        TEXT_FORMAT += "<br><small><font color='#ffffff'>室内温度为</font></small><big> %s </big><small><font color='#ffffff'>摄氏度</font></small>";
        TEXT_FORMAT += "<br><small><font color='#ffffff'>室内湿度为</font></small><big> %s </big><small><font color='#ffffff'>%%</font></small></br>";
        TEXT_FORMAT += "<br><small><font color='#ffffff'>室内空气质量</font></small><big> %s </big><small><font color='#ffffff'></font></small><\br>";

        String circleName = "";
        if (mAppContext.mLogin.circleOk()) {
            circleName = mAppContext.mLogin.mCircle.name;
        }
        String message = String.format(TEXT_FORMAT, circleName, 22, 30, "良好");
        Spanned spt = Html.fromHtml(message);
        mTimelineHeadMessageCenter.setText(spt);
    }

    /**
     * Reloads the stored login and circle before checking them. Without a user it shows the login
     * screen, with a user but no circle it shows the join-circle screen, and only a full login
     * starts the local timeline sync and redraws the header. The sync request replaces any still
     * queued, so repeated resumes queue at most one.
     */
    public void refreshAll() {
        mAppContext.mLogin.readLoginInfo();
        mAppContext.mLogin.readCircleInfo();
        if (!mAppContext.mLogin.isLogin()) {
            if (!mAppContext.mLogin.userOk()) {
                LoginDialogActivity.show(getActivity(), false);
            }
            else if (!mAppContext.mLogin.circleOk()) {
                AddtoExistCircleDialogActivity.show(getActivity(), false);
            }
        } 
        else {
            mHandler.removeMessages(AppCoreData.TIMELINE_SYNC_LOCAL_TIMELINE);
            Message msg = Message.obtain();
            msg.what = AppCoreData.TIMELINE_SYNC_LOCAL_TIMELINE;
            mHandler.sendMessage(msg);
            updateTimelineHeadMessage();
        }
    }

    /**
     * A single-option menu for a person. Choosing it opens the comment dialog with timeline id 0
     * and the member's account.
     */
    private void doHumnAction(User userInfo) {
        ArrayList<String> list = new ArrayList<String>();
        list.add("发消息");
        boolean[] selectArray = new boolean[1];
        selectArray[0] = true;

        OnOptionSelectListener onSingleSelectListener = new OnOptionSelectListener() {

            @Override
            public void onFirstSelect(Object obj, int position) {
                if (position == 0) { // send a message to this member
                    TimelineAddCommentDialog addCommentDialog = TimelineAddCommentDialog.newInstance(0, userInfo.account, null, null, null);
                    addCommentDialog.show(getActivity().getFragmentManager(), "");
                }
            }

            @Override
            public void onMultiSelect(Object obj, boolean[] select) {
            }

        };

        OptionSelectDialog singleSelectDialog= OptionSelectDialog.newInstance(getActivity(), list, selectArray, onSingleSelectListener, 0);
        // Shown without a cancel button, as are the other device menus.
        singleSelectDialog.setCancelButton(false);
        singleSelectDialog.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Router menu with five options, handled by position: 0 system info, 1 WAN status, 2 rename, 3
     * reboot, 4 new photo. Every position returns at once when the router has no serial. The
     * actions that dim the member list run on a new thread and post a result code whose Handler
     * case re-enables the list.
     */
    private void doRouterAction(final User userInfo) {
        ArrayList<String> list = new ArrayList<String>();
        list.add("基本信息");
        list.add("网络状态");
        list.add("修改昵称");
        list.add("重启路由器");
        list.add("修改头像");
        boolean[] selectArray = new boolean[5];
        selectArray[0] = true;

        OnOptionSelectListener onSingleSelectListener = new OnOptionSelectListener() {

            @Override
            public void onFirstSelect(Object obj, int position) {
                // Nothing can be done without a serial number
                if ((userInfo.sn == null) || (userInfo.sn.length() == 0))
                    return;

                if (position == 0) {
                    diableUserListView();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SystemInfo systemInfo = mAppContext.mRemote.getSystemInfo(userInfo.sn);
                            MemoryInfo memoryInfo = mAppContext.mRemote.getMemoryInfo();
                            String info = null;
                            // The text is built only when both calls return data. Otherwise info
                            // stays null, and the GET_INFO_OK case only re-enables the list.
                            if ((systemInfo != null) && (memoryInfo != null)) {
                                String TEXT_FORMAT = "";
                                TEXT_FORMAT += "<font color='#555555'><small>主机名称：%s</small></font>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>内核版本：%s</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>固件版本：%s</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>开机时间：%d天%d小时%d分%d秒</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>本地时间：%s</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>内存容量：%skB</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>剩余内存：%skB</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>缓存大小：%skB</small></font></br>";
                                // Uptime is split as seconds: 90061 gives 90061/86400 = 1 day,
                                // 90061/3600 % 24 = 1 hour, 90061/60 % 60 = 1 minute and 90061 %
                                // 60 = 1 second.
                                info = String.format(TEXT_FORMAT, systemInfo.hostname, systemInfo.kernel, systemInfo.firmware, systemInfo.uptime / 86400, systemInfo.uptime / 3600 % 24, systemInfo.uptime / 60 % 60, systemInfo.uptime % 60, 
                                        systemInfo.localtime, memoryInfo.memtotal, memoryInfo.memfree, memoryInfo.memcached);
                            }
                            Message msg = Message.obtain();
                            msg.obj = info;
                            msg.what = GET_INFO_OK;
                            mHandler.sendMessage(msg);
                        }

                    }).start();
                }
                else if (position == 1) {
                    diableUserListView();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            WanStatus wanStatus = mAppContext.mRemote.getWanStatus(userInfo.sn);
                            String info = null;
                            // As with system info, a null status leaves info null and no dialog is
                            // shown. The connection time is split into days, hours, minutes and
                            // seconds the same way, and the last line reflects is_up.
                            if (wanStatus != null) {
                                String TEXT_FORMAT = "";
                                TEXT_FORMAT += "<font color='#555555'><small>IP地址：%s</small></font>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>子网掩码：%s</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>网关地址：%s</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>DNS：%s</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>MAC：%s</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>协议：%s</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>接收字节数：%s</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>发送字节数：%s</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>连接时间：%d天%d小时%d分%d秒</small></font></br>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>%s</small></font></br>";
                                info = String.format(TEXT_FORMAT, wanStatus.addr, wanStatus.netmask, wanStatus.gwaddr, wanStatus.dnsaddrs, wanStatus.macaddr, wanStatus.proto, wanStatus.rx_bytes, wanStatus.tx_bytes, 
                                        wanStatus.uptime / 86400, wanStatus.uptime / 3600 % 24, wanStatus.uptime / 60 % 60, wanStatus.uptime % 60, wanStatus.is_up ? "正在工作" : "停止工作");
                            }
                            Message msg = Message.obtain();
                            msg.obj = info;
                            msg.what = GET_INFO_OK;
                            mHandler.sendMessage(msg);
                        }

                    }).start();
                }
                else if (position == 2) {
                    // Rename is done through SHOW_INPUT_ALIAS_DIALOG, which opens the input
                    // dialog.
                    Message msg = Message.obtain();
                    msg.what = SHOW_INPUT_ALIAS_DIALOG;
                    msg.obj = userInfo;
                    mHandler.sendMessage(msg);
                }
                else if (position == 3) {
                    diableUserListView();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // DO_REBOOT_OK is posted as soon as the reboot call returns, whatever
                            // it did.
                            mAppContext.mRemote.reboot(userInfo.sn);
                            Message msg = Message.obtain();
                            msg.what = DO_REBOOT_OK;
                            mHandler.sendMessage(msg);
                        }

                    }).start();
                }
                else if (position == 4) {
                    // Starts the "headpic" photo flow and stores the router as the tag.
                    // onTakeDevicePicture reads that tag later to know whose photo to upload.
                    mTakePhotoDialog.startTakePicDialog(TimelineFragment.this, 0, 0, 200, "headpic");
                    mTakePhotoDialog.setTag(userInfo);
                }
            }

            @Override
            public void onMultiSelect(Object obj, boolean[] select) {
            }

        };

        OptionSelectDialog singleSelectDialog= OptionSelectDialog.newInstance(getActivity(), list, selectArray, onSingleSelectListener, 0);
        singleSelectDialog.setCancelButton(false);
        singleSelectDialog.show(getActivity().getFragmentManager(), "");
    }

    /**
     * TV and climate devices first fetch their current system info on a new thread. Their menus
     * are only built when that info arrives, because the menus' labels and starting values depend
     * on it.
     */
    private void doTvAction(final User userInfo) {
        diableUserListView();
        new Thread(new Runnable() {
            @Override
            public void run() {
                SystemInfo systemInfo = mAppContext.mRemote.getSystemInfo(userInfo.sn);
                Object[] obj = null;
                // A null result is sent as a null obj, which the Handler case turns into just
                // re-enabling the list.
                if ((systemInfo != null) && (userInfo != null)) {
                    obj = new Object[] {systemInfo, userInfo};
                }
                Message msg = Message.obtain();
                msg.obj = obj;
                msg.what = GET_TV_SYSTEM_INFO_OK;
                mHandler.sendMessage(msg);
            }
        }).start();

    }

    /**
     * Same flow as doTvAction, but the result is posted under the climate code so the climate menu
     * opens.
     */
    private void doCondAction(final User userInfo) {
        diableUserListView();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object[] obj = null;
                SystemInfo systemInfo = mAppContext.mRemote.getSystemInfo(userInfo.sn);
                if ((systemInfo != null) && (userInfo != null)) {
                    obj = new Object[] {systemInfo, userInfo};
                }
                Message msg = Message.obtain();
                msg.obj = obj;
                msg.what = GET_COND_SYSTEM_INFO_OK;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Offers each device by alias, or by account when the alias is empty, with the first one
     * pre-selected. select[0] needs at least one entry, which the GET_USER_LIST_UNADOPT case makes
     * sure of before calling.
     */
    private void showUserListUnadopt(final User[] userList) {
        ArrayList<String> list = new ArrayList<String>();
        boolean[] select = new boolean[userList.length];
        for (int i = 0; i < userList.length; i++) {
            User user = userList[i];
            String name = user.account;
            if ((user.alias != null) && (user.alias.length() > 0))
                name = user.alias;
            list.add(name);
            select[i] = false;
        }
        select[0] = true;

        OnOptionSelectListener onSingleSelectListener = new OnOptionSelectListener() {

            @Override
            public void onFirstSelect(Object obj, int position) {
                // Binding needs a ready circle, whose cid is the target. Without one, the choice
                // does nothing.
                if (mAppContext.mLogin.circleOk()) {
                    final User user = userList[position];
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // An AppException is only printed. BIND_SN_OK is still sent, so
                                // the list re-syncs either way.
                                mAppContext.mRemote.bindSnToCircle(user.sn, mAppContext.mLogin.mCircle.cid);
                            } catch (AppException e) {
                                e.printStackTrace();
                            }
                            Message msg = Message.obtain();
                            msg.what = BIND_SN_OK;
                            mHandler.sendMessage(msg);
                        } 
                    }).start();
                }
            }

            @Override
            public void onMultiSelect(Object obj, boolean[] select) {
            }

        };

        OptionSelectDialog singleSelectDialog= OptionSelectDialog.newInstance(getActivity(), list, select, onSingleSelectListener, 0);
        singleSelectDialog.setCancelButton(false);
        singleSelectDialog.show(getActivity().getFragmentManager(), "");
    }

    private void showInputAliasDialog(final User userInfo) {
        OnInputTextListener callback = new OnInputTextListener() {

            @Override
            public void onInputText(final String text) {
                // Empty input is ignored. Otherwise the alias is updated on a new thread and
                // DO_UPDATE_ALIAS_OK re-enables the list and re-syncs it.
                if ((text != null) && (text.length() > 0)) {
                    diableUserListView();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mAppContext.mRemote.updateUserAliasByUid(userInfo.uid, text);
                            Message msg = Message.obtain();
                            msg.what = DO_UPDATE_ALIAS_OK;
                            mHandler.sendMessage(msg);
                        }

                    }).start();
                }
            }
        };
        InputTextDialog inputTextDialog = InputTextDialog.newInstance(mAppContext, "请输入新的昵称", callback);
        inputTextDialog.show(getActivity().getFragmentManager(), "");
    }

    /**
     * TV menu with six options: 0 info, 1 rename, 2 power toggle, 3 channel, 4 volume, 5 photo.
     * The power label depends on the state fetched just before. The device comes back through the
     * dialog's obj, set by setObj below, and it shadows the parameter inside the listener.
     */
    private void showTvActionListDialog(final SystemInfo systemInfo, final User userInfo) {

        ArrayList<String> list = new ArrayList<String>();
        list.add("基本信息");
        list.add("修改昵称");
        if (systemInfo.state == 0) // state 0 means switched off
            list.add("开机");
        else
            list.add("关机");
        list.add("调台");
        list.add("调音量");
        list.add("修改头像");
        // The array length matches the six labels above. Only the first is pre-selected.
        boolean[] select = new boolean[6];
        select[0] = true;

        OnOptionSelectListener onSingleSelectListener = new OnOptionSelectListener() {

            @Override
            public void onFirstSelect(Object obj, int position) {
                // obj is the device set with setObj
                User userInfo = (User)obj;
                // No action without a serial, the same check as in the router menu.
                if ((userInfo.sn == null) || (userInfo.sn.length() == 0))
                    return;

                if (position == 0) {
                    diableUserListView();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Fetches fresh info for this dialog, separate from the info used to
                            // build the menu.
                            SystemInfo systemInfo = mAppContext.mRemote.getSystemInfo(userInfo.sn);
                            String info = null;
                            if (systemInfo != null) {
                                String TEXT_FORMAT = "";
                                TEXT_FORMAT += "<font color='#555555'><small>当前节目：%s</small></font>";
                                TEXT_FORMAT += "<br><font color='#555555'><small>当前音量：%s</small></font></br>";
                                TEXT_FORMAT += "<br/><br><font color='#555555'><small>%s</small></font></br>";
                                info = String.format(TEXT_FORMAT, systemInfo.channel, systemInfo.volume, systemInfo.state == 0 ? "关机" : "开机");
                            }
                            Message msg = Message.obtain();
                            msg.obj = info;
                            msg.what = GET_INFO_OK;
                            mHandler.sendMessage(msg);
                        }

                    }).start();
                }
                else if (position == 1) {
                    Message msg = Message.obtain();
                    msg.what = SHOW_INPUT_ALIAS_DIALOG;
                    msg.obj = userInfo;
                    mHandler.sendMessage(msg);
                }
                else if (position == 2) {
                    diableUserListView();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Toggle the power state
                            int newState = (systemInfo.state == 0) ? 1 : 0;
                            // The new state is worked out from the info fetched when the menu
                            // opened: 0 becomes 1 and any other value becomes 0. It is also put in
                            // arg1 so that the Handler can pick the matching toast.
                            mAppContext.mRemote.setState(userInfo.sn, newState);
                            Message msg = Message.obtain();
                            msg.what = DO_POWER_ONOFF_OK;
                            msg.arg1 = newState;
                            mHandler.sendMessage(msg);
                        }

                    }).start();
                }
                else if (position == 3) {
                    // Channel names by picker index. onBackgroundDone receives an index into this
                    // array and sends the name at that index.
                    final String values[] = {"中央一套", "中央二套", "北京卫视", "浙江卫视", "湖南卫视"};

                    OnBackgroundDoneListener callback = new OnBackgroundDoneListener() {

                        @Override
                        public void onBackgroundDone(final int value) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mAppContext.mRemote.setChannel(userInfo.sn, values[value]);
                                    Message msg = Message.obtain();
                                    msg.what = DO_TV_SET_CHANNEL_OK;
                                    mHandler.sendMessage(msg);
                                }

                            }).start();
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onForegroundBeforeDone() {
                            // Dims the list when the picker reports it is about to finish, before
                            // the background call starts.
                            diableUserListView();
                        }
                    };

                    NumberSelectDialog adjustChannelDialog = NumberSelectDialog.newInstance(mAppContext, callback);
                    adjustChannelDialog.show(getActivity().getFragmentManager(), "");
                    // The picker range and start value are set after show, which commits the
                    // dialog transaction asynchronously. The start index is the channel whose name
                    // matches the current one, ignoring case, or 0 if none matches.
                    adjustChannelDialog.mDisplayValues = values;
                    adjustChannelDialog.mMaxValue = values.length - 1;
                    adjustChannelDialog.mMinValue = 0;
                    int pos = 0;
                    for (int i = 0; i < values.length; i++) {
                        if (values[i].equalsIgnoreCase(systemInfo.channel)) {
                            pos = i;
                            break;
                        }
                    }
                    adjustChannelDialog.mValue = pos;
                }
                else if (position == 4) {
                    OnBackgroundDoneListener callback = new OnBackgroundDoneListener() {

                        @Override
                        public void onBackgroundDone(final int value) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mAppContext.mRemote.setVolume(userInfo.sn, value);
                                    Message msg = Message.obtain();
                                    msg.what = DO_TV_SET_VOLUME_OK;
                                    mHandler.sendMessage(msg);
                                }

                            }).start();
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onForegroundBeforeDone() {
                            diableUserListView();
                        }
                    };

                    NumberSelectDialog adjustVolumeDialog = NumberSelectDialog.newInstance(mAppContext, callback);
                    adjustVolumeDialog.show(getActivity().getFragmentManager(), "");
                    // Volume can be chosen from 0 to 100 and starts at the device's current
                    // volume. The chosen number is sent as is.
                    adjustVolumeDialog.mMaxValue = 100;
                    adjustVolumeDialog.mMinValue = 0;
                    adjustVolumeDialog.mValue = systemInfo.volume;
                }
                else if (position == 5) {
                    mTakePhotoDialog.startTakePicDialog(TimelineFragment.this, 0, 0, 200, "headpic");
                    mTakePhotoDialog.setTag(userInfo);
                }
            }

            @Override
            public void onMultiSelect(Object obj, boolean[] select) {
            }

        };

        OptionSelectDialog singleSelectDialog= OptionSelectDialog.newInstance(getActivity(), list, select, onSingleSelectListener, 0);
        singleSelectDialog.setObj(userInfo);
        singleSelectDialog.setCancelButton(false);
        singleSelectDialog.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Climate menu with five options: 0 temperature and state, 1 rename, 2 power toggle, 3 set
     * temperature, 4 photo. It is built the same way as the TV menu and uses the same shadowed
     * device from the dialog's obj.
     */
    private void showCondActionListDialog(final SystemInfo systemInfo, final User userInfo) {

        ArrayList<String> list = new ArrayList<String>();
        list.add("基本信息");
        list.add("修改昵称");
        if (systemInfo.state == 0) // state 0 means switched off
            list.add("开机");
        else
            list.add("关机");
        list.add("调节温度");
        list.add("修改头像");
        boolean[] select = new boolean[5];
        select[0] = true;

        OnOptionSelectListener onSingleSelectListener = new OnOptionSelectListener() {

            @Override
            public void onFirstSelect(Object obj, int position) {
                // obj is the device set with setObj
                User userInfo = (User)obj;
                if ((userInfo.sn == null) || (userInfo.sn.length() == 0))
                    return;

                if (position == 0) {
                    diableUserListView();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SystemInfo systemInfo = mAppContext.mRemote.getSystemInfo(userInfo.sn);
                            String info = null;
                            if (systemInfo != null) {
                                String TEXT_FORMAT = "";
                                TEXT_FORMAT += "<font color='#555555'><small>当前温度：%s摄氏度</small></font>";
                                TEXT_FORMAT += "<br/><br><font color='#555555'><small>%s</small></font></br>";
                                // Shows the fetched temperature and, from state, the switched-on
                                // or switched-off label. A null fetch leaves info null and no
                                // dialog is shown.
                                info = String.format(TEXT_FORMAT, systemInfo.temperature, systemInfo.state == 0 ? "关机" : "开机");
                            }
                            Message msg = Message.obtain();
                            msg.obj = info;
                            msg.what = GET_INFO_OK;
                            mHandler.sendMessage(msg);
                        }

                    }).start();
                }
                else if (position == 1) {
                    Message msg = Message.obtain();
                    msg.what = SHOW_INPUT_ALIAS_DIALOG;
                    msg.obj = userInfo;
                    mHandler.sendMessage(msg);
                }
                else if (position == 2) {
                    diableUserListView();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Toggle the power state
                            int newState = (systemInfo.state == 0) ? 1 : 0;
                            mAppContext.mRemote.setState(userInfo.sn, newState);
                            Message msg = Message.obtain();
                            msg.what = DO_POWER_ONOFF_OK;
                            msg.arg1 = newState;
                            mHandler.sendMessage(msg);
                        }

                    }).start();
                }
                else if (position == 3) {
                    OnBackgroundDoneListener callback = new OnBackgroundDoneListener() {

                        @Override
                        public void onBackgroundDone(final int value) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    mAppContext.mRemote.setTemperature(userInfo.sn, value);
                                    Message msg = Message.obtain();
                                    msg.what = DO_COND_SET_TEMPERATURE_OK;
                                    mHandler.sendMessage(msg);
                                }

                            }).start();
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onForegroundBeforeDone() {
                            diableUserListView();
                        }
                    };

                    NumberSelectDialog setTempratureDialog = NumberSelectDialog.newInstance(mAppContext, callback);
                    setTempratureDialog.show(getActivity().getFragmentManager(), "");
                    // The temperature can be chosen from 0 to 30 and starts at the device's
                    // current temperature.
                    setTempratureDialog.mMaxValue = 30;
                    setTempratureDialog.mMinValue = 0;
                    setTempratureDialog.mValue = systemInfo.temperature;
                }
                else if (position == 4) {
                    mTakePhotoDialog.startTakePicDialog(TimelineFragment.this, 0, 0, 200, "headpic");
                    mTakePhotoDialog.setTag(userInfo);
                }
            }

            @Override
            public void onMultiSelect(Object obj, boolean[] select) {
            }

        };

        OptionSelectDialog singleSelectDialog= OptionSelectDialog.newInstance(getActivity(), list, select, onSingleSelectListener, 0);
        singleSelectDialog.setObj(userInfo);
        singleSelectDialog.setCancelButton(false);
        singleSelectDialog.show(getActivity().getFragmentManager(), "");
    }

    /**
     * Dims and disables the member list.
     */
    private void diableUserListView() {
        // Called before each remote action. Each such path posts a result code whose Handler case
        // calls enableUserListView.
        mTimelinePageViewUserList.setAlpha(0.5f);
        mTimelineMemberListView.setEnabled(false);
    }

    /**
     * Restores and enables the member list.
     */
    private void enableUserListView() {
        mTimelinePageViewUserList.setAlpha(1f);
        mTimelineMemberListView.setEnabled(true);
    }

    /**
     * Serves the two prebuilt views from mTimelinePageViewArray instead of creating pages. Adding
     * and removing them in instantiateItem and destroyItem only attaches and detaches those same
     * views.
     */
    class TimelinePagerAdapter extends PagerAdapter implements IconPagerAdapter {

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(mTimelinePageViewArray.get(position));
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            return mTimelinePageViewArray.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(mTimelinePageViewArray.get(position), 0);
            // The view itself is the page key, which is why isViewFromObject can compare by
            // identity.
            return mTimelinePageViewArray.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Returns no saved state and restoreState does nothing, so the pages are rebuilt by
         * onCreateView, not restored.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index within the two titles: position 1 gives
            // time_line_analyse.
            int resId = PAGE_TITTLE[position % PAGE_TITTLE.length];
            return getString(resId);
        }

        @Override
        public int getIconResId(int index) {
            // 0 is returned for every tab, so the indicator shows text only.
            return 0;
        }

    }

    /**
     * Reloads the local timeline shortly after the timeline table changes.
     */
    class TimelineObserver extends ContentObserver {

        public TimelineObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            DebugUtils.output(mAppContext, Log.DEBUG, TAG, "TimelineObserver onChange mOnResume:" + mOnResume);
            // Ignored while paused. onResume's refreshAll reloads anyway.
            if (!mOnResume)
                return;
            // Any change to the timeline table switches to the timeline page. The reload waits one
            // second and replaces any pending one, so a burst of changes, such as a picture post
            // inserting an entry and then a comment, leads to one reload.
            mTimelineViewPage.setCurrentItem(0);
            mHandler.removeMessages(AppCoreData.TIMELINE_SYNC_LOCAL_TIMELINE);
            Message msg = Message.obtain();
            msg.what = AppCoreData.TIMELINE_SYNC_LOCAL_TIMELINE;
            mHandler.sendMessageDelayed(msg, 1000);
        }

    }

    /**
     * Reloads the local timeline shortly after the comment table changes.
     */
    class TimelineCommentObserver extends ContentObserver {

        public TimelineCommentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            DebugUtils.output(mAppContext, Log.DEBUG, TAG, "TimelineCommentObserver onChange mOnResume:" + mOnResume);
            if (!mOnResume)
                return;
            // Same switch-and-delay as TimelineObserver, so comment and timeline changes share one
            // pending reload instead of queuing two.
            mTimelineViewPage.setCurrentItem(0);
            mHandler.removeMessages(AppCoreData.TIMELINE_SYNC_LOCAL_TIMELINE);
            Message msg = Message.obtain();
            msg.what = AppCoreData.TIMELINE_SYNC_LOCAL_TIMELINE;
            mHandler.sendMessageDelayed(msg, 1000);
        }

    }

}
