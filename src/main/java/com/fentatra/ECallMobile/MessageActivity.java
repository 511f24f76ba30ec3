/*
 * Lets the user pick one or more other users from a server-supplied list and send them a text
 * message with a chosen tone. Requests go out as Base64-encoded JSON broadcasts to the app's own
 * service. The user-list reply comes back through a receiver that may first decompress and decrypt
 * it, and getUserListResponse then fills listMsg. The activity and its inner adapter share
 * listMsg, the filtered copies in listMsgSearch and the selected IDs in listID, and refreshAdapter
 * decides which list is shown. An inactivity timer, restarted by touches, typing and scrolling,
 * closes the screen when it fires.
 */
package com.fentatra.ECallMobile;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fentatra.ECallMobile.models.ModelLogin;
import com.fentatra.ECallMobile.services.TCPConnectionService;
import com.fentatra.ECallMobile.utils.Config;
import com.fentatra.ECallMobile.utils.CryptLib;
import com.fentatra.ECallMobile.utils.LinearLayoutManagerWrapper;
import com.fentatra.ECallMobile.utils.Pref;
import com.fentatra.ECallMobile.utils.RecyclerTouchListener;
import com.fentatra.ECallMobile.utils.Utils;
import com.thekhaeng.pushdownanim.PushDownAnim;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity {
    RecyclerView rvMsg;
    EditText etSearch, etText;
    ProgressBar progressBar;
    SwipeRefreshLayout refreshLayout;
    /**
     * listMsg holds every user from the last list reply except the current user. listMsgSearch
     * holds copies of the filter matches, and an empty listMsgSearch makes row clicks and
     * refreshAdapter fall back to listMsg.
     */
    List<ModelLogin> listMsg, listMsgSearch;
    /**
     * The adapter keeps references to these lists, not copies, so clearing or filling them and
     * then calling notifyDataSetChanged changes what is shown.
     */
    AdapterMsg adapterMsg;
    LinearLayoutManager layoutManagerMsgList;
    ImageView ivBack;
    Dialog dialog = null;
    TextView tvSend, tvMain, tvTo;
    RelativeLayout rlMain;
    LinearLayout llSend;
    boolean isMultiSelect = true;
    /**
     * Selected recipients by MobileDeviceID. The same ArrayList object is handed to every
     * AdapterMsg, so selection highlighting survives when the filter swaps adapters.
     */
    ArrayList<String> listID = new ArrayList<>();
    /**
     * Display names of the selected users, kept only for the "To" line built by setToNames.
     */
    ArrayList<String> listNames = new ArrayList<>();
    TCPConnectionService mBoundService;
    boolean mIsBound = false;
    /**
     * Tone sent with the next message. 3 is the starting value and the value Cancel restores.
     */
    int priorityMsg = 3;
    /**
     * Replaced by a new Timer on each checkUserPresence call. Handlers cancel the old one first,
     * so only one countdown is pending.
     */
    Timer timerPresence;
    /**
     * True while a countdown is pending, and false once the timer task has fired and cancelled its
     * timer; onDestroy checks this flag.
     */
    boolean userPresence = true;

    /**
     * Wires up the views, an adapter on the still-empty listMsg and every listener. The user list
     * itself is requested from onResume, which runs after this.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setLanguage(this);
        setContentView(R.layout.activity_message);

        ivBack = findViewById(R.id.ivBackMsg);
        rvMsg = findViewById(R.id.rvMsg);
        etSearch = findViewById(R.id.etSearchMsg);
        progressBar = findViewById(R.id.pbMsg);
        refreshLayout = findViewById(R.id.srlMsg);
        etText = findViewById(R.id.etTextMsg);
        llSend = findViewById(R.id.llSendMsg);
        tvMain = findViewById(R.id.tvMainTitleMsg);
        tvSend = findViewById(R.id.tvSendNewMessage);
        rlMain = findViewById(R.id.rlMainMsg);
        tvTo = findViewById(R.id.tvMainToMsg);

        tvSend.setText(R.string.send_text);
        tvMain.setText(R.string.new_message_text);
        etSearch.setHint(R.string.filter_by_username_text);

        // Starts the first countdown before any listener is registered, so every handler's
        // timerPresence.cancel() has a timer to cancel.
        checkUserPresence();
        // With no selection yet, this hides the "To" line.
        setToNames();

        listMsg = new ArrayList<>();
        listMsgSearch = new ArrayList<>();

        // The bar stays visible until a user-list reply is processed in getUserListResponse.
        progressBar.setVisibility(View.VISIBLE);

        // The adapter begins on the empty listMsg, and rows appear once a reply fills that same
        // list.
        adapterMsg = new AdapterMsg(MessageActivity.this, listMsg, listID);
        layoutManagerMsgList = new LinearLayoutManager(MessageActivity.this);
        rvMsg.setLayoutManager(layoutManagerMsgList);
        rvMsg.setItemAnimator(new DefaultItemAnimator());
        rvMsg.setNestedScrollingEnabled(false);
        rvMsg.setAdapter(adapterMsg);

        adapterMsg.notifyDataSetChanged();

        // BACK PRESS
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        rlMain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each interaction handler restarts the countdown the same way: it cancels the
                // running timer, then checkUserPresence creates and schedules a new one. The order
                // matters, because the old timer must be cancelled before its reference is
                // replaced.
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }
        });
        etText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }
        });
        etText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // FILTER BY NAME
        etSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                // With no users loaded, the filter text is ignored and the list is left as it is.
                if (listMsg.size() > 0) {
                    listMsgSearch.clear();

                    if (!etSearch.getText().toString().equals("")) {
                        // Counts matches so that the no-match case below can show an empty list
                        // instead of leaving the previous adapter in place.
                        int nameSearchDataSize = 0;
                        for (int i = 0; i < listMsg.size(); i++) {
                            // Case-insensitive substring match on the device name. For example,
                            // filter "ALP" against "Alpha", "Beta" and "alphabet" copies Alpha and
                            // alphabet into listMsgSearch.
                            if (listMsg.get(i).getDeviceName().toLowerCase().contains(etSearch.getText().toString().toLowerCase())) {

                                nameSearchDataSize = nameSearchDataSize + 1;
                                // Matches are copied field by field into new ModelLogin objects,
                                // so filtering leaves listMsg itself unchanged.
                                ModelLogin modelLogin = new ModelLogin();
                                modelLogin.setMobileDeviceID(listMsg.get(i).getMobileDeviceID());
                                modelLogin.setDeviceID(listMsg.get(i).getDeviceID());
                                modelLogin.setDeviceName(listMsg.get(i).getDeviceName());
                                modelLogin.setDeviceProtocol(listMsg.get(i).getDeviceProtocol());
                                modelLogin.setPINRequired(listMsg.get(i).getPINRequired());
                                modelLogin.setPINNumber(listMsg.get(i).getPINNumber());
                                modelLogin.setDeviceConnectedToServer(listMsg.get(i).getDeviceConnectedToServer());
                                modelLogin.setMobileNumber(listMsg.get(i).getMobileNumber());
                                listMsgSearch.add(modelLogin);
                                // A new adapter and layout manager are set for each match in turn.
                                // The adapter holds listMsgSearch itself, so the one left after
                                // the loop shows all matches.
                                adapterMsg = new AdapterMsg(MessageActivity.this, listMsgSearch, listID);
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManagerWrapper(MessageActivity.this);
                                rvMsg.setLayoutManager(mLayoutManager);
                                rvMsg.setItemAnimator(new DefaultItemAnimator());
                                rvMsg.setNestedScrollingEnabled(false);
                                rvMsg.setAdapter(adapterMsg);
                                adapterMsg.notifyDataSetChanged();

                            }
                        }

                        // With no match, listMsgSearch stays empty and an empty adapter is shown.
                        // A later refreshAdapter would point the adapter back at listMsg, since it
                        // reads an empty listMsgSearch as no filter.
                        if (nameSearchDataSize == 0) {
                            listMsgSearch.clear();
                            adapterMsg = new AdapterMsg(MessageActivity.this, listMsgSearch, listID);
                            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManagerWrapper(MessageActivity.this);
                            rvMsg.setLayoutManager(mLayoutManager);
                            rvMsg.setItemAnimator(new DefaultItemAnimator());
                            rvMsg.setNestedScrollingEnabled(false);
                            rvMsg.setAdapter(adapterMsg);
                            adapterMsg.notifyDataSetChanged();
                        }
                    } else {
                        // Empty filter text shows the full list again. listMsgSearch was already
                        // cleared above, so clicks and refreshAdapter also fall back to listMsg.
                        adapterMsg = new AdapterMsg(MessageActivity.this, listMsg, listID);
                        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManagerWrapper(MessageActivity.this);
                        rvMsg.setLayoutManager(mLayoutManager);
                        rvMsg.setItemAnimator(new DefaultItemAnimator());
                        rvMsg.setNestedScrollingEnabled(false);
                        rvMsg.setAdapter(adapterMsg);
                        adapterMsg.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // SWIPE TO REFRESH
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                // Clearing both lists and notifying empties the rows at once, because the current
                // adapter references one of them. getLoginList then asks for a fresh list, and
                // selections in listID are kept.
                listMsg.clear();
                listMsgSearch.clear();
                adapterMsg.notifyDataSetChanged();

                getLoginList();
            }
        });

        // SEND MSG
        llSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                // With a selection and text, the priority dialog opens; with a selection and no
                // text, the user is asked for a message. The check below covers an empty
                // selection.
                if (listID.size() > 0) {
                    if (etText.getText().toString().length() > 0) {
                        getPriorityDialog();
                    } else {
                        Toast.makeText(MessageActivity.this, R.string.enter_your_message, Toast.LENGTH_LONG).show();
                    }
                }
                if (listID.size() == 0) {
                    Toast.makeText(MessageActivity.this, R.string.select_atleast_one_user, Toast.LENGTH_LONG).show();
                }
            }
        });

        // ON MSG LIST ITEM CLICK
        rvMsg.addOnItemTouchListener(new RecyclerTouchListener(MessageActivity.this, rvMsg, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, final int position) {
                // The toggle runs in a click listener placed on the row's main layout, and that
                // listener captures position from this call.
                RelativeLayout relativeLayout = view.findViewById(R.id.rlMainItemLogin);
                relativeLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        userPresence = false;
                        timerPresence.cancel();
                        checkUserPresence();
                        if (isMultiSelect) {
                            // Same rule as refreshAdapter: an empty listMsgSearch means rows come
                            // from listMsg, otherwise from the filtered copies. This makes
                            // position index the list the adapter actually shows.
                            if (listMsgSearch.size() == 0) {
                                // Positions of -1 or past the end of the list are ignored, so a
                                // position left over from before a refresh does not throw.
                                if (position != -1) {
                                    if (position <= listMsg.size() - 1) {
                                        multi_select(listMsg.get(position).getMobileDeviceID(), position, listMsg.get(position).getDeviceName());
                                    }
                                }
                            } else {
                                if (position != -1) {
                                    if (position <= listMsgSearch.size() - 1) {
                                        multi_select(listMsgSearch.get(position).getMobileDeviceID(), position, listMsgSearch.get(position).getDeviceName());
                                    }
                                }
                            }
                        }
                    }
                });
            }

            @Override
            public void onLongClick(View view, int position) {
            }
        }));

        // RV ON SCROLL
        rvMsg.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling counts as activity and restarts the countdown as well.
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
            }
        });

        // The back icon scales to 1.20 on press, with a 50 ms push and a 125 ms release.
        PushDownAnim.setPushDownAnimTo(ivBack).setScale(PushDownAnim.MODE_SCALE, 1.20f).setDurationPush(50)
                .setDurationRelease(125).setInterpolatorPush(PushDownAnim.DEFAULT_INTERPOLATOR)
                .setInterpolatorRelease(PushDownAnim.DEFAULT_INTERPOLATOR);
    }

    /**
     * Sets userPresence, replaces timerPresence with a new Timer and schedules the close task.
     * Callers cancel the previous timer first; otherwise both timers would stay scheduled. The
     * task runs on the Timer's own background thread. It clears userPresence, cancels its timer so
     * it acts only once, and finishes the activity.
     */
    private void checkUserPresence() {
        userPresence = true;
        timerPresence = new Timer();
        TimerTask presenceTask = new TimerTask() {
            @Override
            public void run() {
                userPresence = false;
                timerPresence.cancel();
                finish();
            }
        };
        // close the screen after two minutes without user interaction
        timerPresence.scheduleAtFixedRate(presenceTask, 120000, 120000);
    }

    /**
     * Sends one request to the app's service as a broadcast with action "my-data-service", with
     * the text under "message". setPackage limits delivery to this app's own receivers. Every
     * caller here passes JSON text followed by a NUL character.
     */
    private void sendMessageToService(String publish) {
        Intent msg = new Intent("my-data-service");
        msg.setPackage(getPackageName());
        msg.putExtra("message", publish);
        sendBroadcast(msg);
    }

    private void getPriorityDialog() {
        // The dialog is kept in a field so that dismissDialog in onDestroy can close it if the
        // activity ends while it is open.
        dialog = new Dialog(MessageActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither outside touches nor the back key close it, so the user must choose one of the
        // four buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_priority_msg);

        LinearLayout llHigh, llMedium, llLow, llCancel;
        TextView tvMain, tvHigh, tvMedium, tvLow, tvCancel;

        llHigh = dialog.findViewById(R.id.llHighPriorityMsgDialog);
        llMedium = dialog.findViewById(R.id.llMediumPriorityMsgDialog);
        llLow = dialog.findViewById(R.id.llLowPriorityMsgDialog);
        llCancel = dialog.findViewById(R.id.llCancelPriorityMsgDialog);

        tvMain = dialog.findViewById(R.id.tvMainPriorityMsgDialog);
        tvHigh = dialog.findViewById(R.id.tvHighPriorityMsgDialog);
        tvMedium = dialog.findViewById(R.id.tvMediumPriorityMsgDialog);
        tvLow = dialog.findViewById(R.id.tvLowPriorityMsgDialog);
        tvCancel = dialog.findViewById(R.id.tvCancelPriorityMsgDialog);

        tvMain.setText(R.string.select_message_priority_text);
        tvHigh.setText(R.string.high_text);
        tvMedium.setText(R.string.medium_text);
        tvLow.setText(R.string.low_text);
        tvCancel.setText(R.string.cancel_text);

        llHigh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                // The tone values are High = 2, Medium = 1 and Low = 0. Cancel below resets to 3
                // without sending.
                priorityMsg = 2;
                dialog.dismiss();
                // priorityMsg must be set before this call, because sendMessage reads it as the
                // Tone value. The message text is read from etText at click time.
                sendMessage(etText.getText().toString());
            }
        });
        llMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                priorityMsg = 1;
                dialog.dismiss();
                sendMessage(etText.getText().toString());
            }
        });
        llLow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                priorityMsg = 0;
                dialog.dismiss();
                sendMessage(etText.getText().toString());
            }
        });
        llCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userPresence = false;
                timerPresence.cancel();
                checkUserPresence();
                // Nothing is sent, and the selection and typed text stay for another try.
                priorityMsg = 3;
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Does nothing when no dialog has been created yet or the dialog is already closed.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Builds a ProcSendTextMessage request, broadcasts it, then clears the selection, the text and
     * the "To" line. The ObjectID, recipient list, message and phone number are each encoded as
     * windows-1252 bytes and then Base64, and trim drops the line terminator that Base64.DEFAULT
     * appends. For example, listID ["12","40"] becomes "12,40" before encoding. If encoding or a
     * JSON put throws, nothing is sent and the selection and text stay as they were.
     */
    private void sendMessage(String msgText) {
        try {
            String join = TextUtils.join(",", listID);
            String phoneNumber = Utils.getPhoneNumber((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE), this, "MessageActivity>>", "sendMessage>>");
            String ObjectID = "ProcSendTextMessage";
            String ObjectID64 = Base64.encodeToString(ObjectID.getBytes("windows-1252"), Base64.DEFAULT);
            String Dest = Base64.encodeToString(join.getBytes("windows-1252"), Base64.DEFAULT);
            String Message = Base64.encodeToString(msgText.getBytes("windows-1252"), Base64.DEFAULT);
            String Phone = "";
            // The phone number is encoded in its own try, so a failed phone lookup leaves
            // DevicePhoneNumber empty while the message still goes out.
            try {
                Phone = Base64.encodeToString(phoneNumber.getBytes("windows-1252"), Base64.DEFAULT);
            } catch (Exception e) {
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ObjectID", ObjectID64.trim());
            jsonObject.put("DestMobileDeviceIDs", Dest.trim());
            // The sender ID is sent as stored in preferences, without Base64 encoding, and Tone is
            // sent as a plain number.
            jsonObject.put("OriginMobileDeviceID", Pref.getStringValue(MessageActivity.this, Config.PREF_CURRENT_USER_ID, ""));
            jsonObject.put("MessageText", Message.trim());
            jsonObject.put("Tone", priorityMsg);
            jsonObject.put("DevicePhoneNumber", Phone.trim());
            sendMessageToService(jsonObject.toString() + "\0");
            listID.clear();
            listNames.clear();
            etText.setText("");
            // With listID now empty, refreshAdapter clears the row highlights and hides the
            // keyboard, and setToNames then hides the "To" line.
            refreshAdapter();
            setToNames();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles one user's selection: an ID already in listID is removed, otherwise it is added.
     * Only the first selection, made while listID is empty, also scrolls the tapped row to the top
     * of the list. listNames is toggled by name in the same way, separately from the ID list.
     * refreshAdapter and setToNames then redraw the highlights and the "To" line.
     */
    private void multi_select(String id, int position, String name) {
        if (listID.size() > 0) {
            if (listID.contains(id)) {
                listID.remove(id);
                Log.d("listID>>>", "remove");
            } else {
                listID.add(id);
                Log.d("listID>>>", "add");
            }
        } else {
            listID.add(id);
            layoutManagerMsgList.scrollToPositionWithOffset(position, 0);
        }
        if (listNames.size() > 0) {
            if (listNames.contains(name)) {
                listNames.remove(name);
            } else {
                listNames.add(name);
            }
        } else {
            listNames.add(name);
        }
        refreshAdapter();
        setToNames();
    }

    /**
     * len is the number of selected users besides the first one named. With listNames
     * ["Alpha","Beta","Gamma"], the two-or-more string receives "Alpha" and 2. A single name uses
     * the one-user string, and an empty list hides the line.
     */
    private void setToNames() {
        int len = listNames.size() - 1;
        if (listNames.size() > 0) {
            tvTo.setVisibility(View.VISIBLE);

            if (listNames.size() == 1) {
                String to = getResources().getString(R.string.txt_msg_to_text, listNames.get(0));
                tvTo.setText(to);
            }
            if (listNames.size() >= 2) {
                String to = getResources().getString(R.string.txt_msg_to_more_users_text, listNames.get(0), len);
                tvTo.setText(to);
            }

        } else {
            tvTo.setVisibility(View.GONE);
        }
    }

    /**
     * Points the adapter at the list the user currently sees, using the same empty-means-no-filter
     * rule as row clicks, then redraws so the highlights match listID. An empty selection hides
     * the keyboard. Any selection focuses the message box and asks for the keyboard, so the user
     * can type at once.
     */
    private void refreshAdapter() {
        adapterMsg.listID = listID;
        if (listMsgSearch.size() == 0) {
            adapterMsg.list = listMsg;
        } else {
            adapterMsg.list = listMsgSearch;
        }
        adapterMsg.notifyDataSetChanged();
        if (listID.size() == 0) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etText.getWindowToken(), 0);
        } else {
            etText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(etText, InputMethodManager.SHOW_IMPLICIT);
        }
        Log.d("LIST ID SIZE>>>>", listID.size() + "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering "my-data" here; before API 33
        // ContextCompat gives the same with a signature permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, new IntentFilter("my-data"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("my-data"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        // The receiver is registered before this request is sent, so it is in place for the reply.
        // The list is requested again on every resume, since replies that arrive while paused are
        // not received.
        getLoginList();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. While the activity is paused, replies on
        // "my-data" are not delivered here.
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onDestroy() {
        // Closes an open priority dialog before the window goes away.
        dismissDialog();
        super.onDestroy();
        // userPresence is true while a countdown is pending. When it is false, the timer task has
        // already run and cancelled its own timer.
        if (userPresence) {
            timerPresence.cancel();
        }
    }

    /**
     * Binds through the application context with BIND_AUTO_CREATE, so the service is created if it
     * is not running. onServiceConnected then records the binding.
     */
    private void doBindService() {
        getApplicationContext().bindService(new Intent(getApplicationContext(), TCPConnectionService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        // mIsBound guards the unbind, because unbinding a connection that is not bound throws
        // IllegalArgumentException.
        if (mIsBound) {
            getApplicationContext().unbindService(mConnection);
            mIsBound = false;
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Casts the binder to the service's LocalBinder, which requires a binder returned by
            // TCPConnectionService. Once bound, the user list is requested.
            mBoundService = ((TCPConnectionService.LocalBinder) service).getService();
            mIsBound = true;
            getLoginList();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the service reference is dropped. mIsBound stays true, so doUnbindService still
            // unbinds.
            mBoundService = null;
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is decompressed first. If decompression throws IOException, the original
            // text is used unchanged.
            String msgS = intent.getStringExtra("message");
            try {
                msgS = Utils.decompressString(msgS);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The "disconnected" notice is ignored on this screen.
            if (!msgS.equals("disconnected")) {
                try {
                    JSONObject jsonObject = new JSONObject(msgS);
                    String ObjectID = jsonObject.optString("ObjectID");
                    // The ObjectID is Base64 of windows-1252 text and names the kind of packet
                    // this is.
                    String ObjectIDDecode = decode(ObjectID);
                    // An encrypted wrapper carries the real packet in Payload. After decryption,
                    // msgS and ObjectIDDecode describe the inner packet, so the check below and
                    // getUserListResponse work on the decrypted JSON.
                    if (ObjectIDDecode.equals("TAES256PacketV1")) {
                        String Payload = jsonObject.optString("Payload");
                        CryptLib cryptLib = new CryptLib();
                        // The key is the stored system key with the static key bytes, read as
                        // UTF-8, appended to it.
                        msgS = cryptLib.decryptCipherTextWithRandomIV(Payload, Pref.getStringValue(MessageActivity.this, Config.PREF_SYSTEM_KEY_V2, "") + new String(Config.PREF_STATIC_ENCRYPTION_KEY, "UTF-8"));
                        JSONObject jsonObjectEncryption = new JSONObject(msgS);
                        String ObjectIDEncryption = jsonObjectEncryption.optString("ObjectID");
                        ObjectIDDecode = decode(ObjectIDEncryption);
                    }

                    // Only user-list replies are handled; any other packet type is dropped here.
                    if (ObjectIDDecode.equals("ResReqUserList")) {
                        getUserListResponse(msgS);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    // Decryption or any other failure is logged, and the packet is dropped.
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Shows users as rows and highlights those whose MobileDeviceID is in listID. refreshAdapter
     * swaps the list and listID fields in place instead of building a new adapter.
     */
    private class AdapterMsg extends RecyclerView.Adapter<AdapterMsg.MyViewHolder> {

        Context context;
        List<ModelLogin> list;
        ArrayList<String> listID;

        public AdapterMsg(Context context, List<ModelLogin> list, ArrayList<String> listID) {
            this.context = context;
            this.list = list;
            this.listID = listID;
        }

        @Override
        public AdapterMsg.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.items_login, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(AdapterMsg.MyViewHolder holder, final int position) {
            // Reads the holder's current adapter position rather than the position argument, and
            // the call listener below captures this value.
            int safePosition = holder.getAdapterPosition();
            if (listID.contains(list.get(safePosition).getMobileDeviceID())) {
                // Selected rows get a fixed highlight colour and other rows the white colour
                // resource, so a recycled row never keeps a stale highlight.
                holder.rlMainItemMsg.setBackgroundColor(Color.parseColor("#CFCDCD"));
            } else {
                holder.rlMainItemMsg.setBackgroundColor(ContextCompat.getColor(context, R.color.colorWhite));
            }

            // rlLoginItem is always hidden on this screen.
            holder.rlLoginItem.setVisibility(View.GONE);
            // The call button shows only for users with a phone number.
            if (list.get(safePosition).getMobileNumber().equals("")) {
                holder.rlCall.setVisibility(View.GONE);
            } else {
                holder.rlCall.setVisibility(View.VISIBLE);
            }
            holder.tvNameItem.setText(list.get(safePosition).getDeviceName());

            // A new listener replaces the old one on each bind. On tap, it dials the number of the
            // row at the bind-time position.
            holder.rlCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String phone = list.get(safePosition).getMobileNumber();
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + phone));
                        // Without CALL_PHONE permission the tap does nothing, and no permission
                        // request is made here.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        context.startActivity(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // The string "true" hides viewShowLogin and shows rlShowLogin. Any other value,
            // including a missing one, does the reverse.
            if (list.get(safePosition).getDeviceConnectedToServer().equals("true")) {
                holder.viewShowLogin.setVisibility(View.GONE);
                holder.rlShowLogin.setVisibility(View.VISIBLE);
            } else {
                holder.viewShowLogin.setVisibility(View.VISIBLE);
                holder.rlShowLogin.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            TextView tvNameItem;
            RelativeLayout rlLoginItem;
            View viewShowLogin;
            RelativeLayout rlShowLogin;
            RelativeLayout rlMainItemMsg;
            RelativeLayout rlCall;

            /**
             * Looks up the row's views once per inflated item, so binding does not search the
             * layout again.
             */
            public MyViewHolder(View itemView) {
                super(itemView);
                tvNameItem = itemView.findViewById(R.id.tvNameItemLogin);
                rlLoginItem = itemView.findViewById(R.id.rlLoginClickLogin);
                viewShowLogin = itemView.findViewById(R.id.viewLoginShowItemLogin);
                rlShowLogin = itemView.findViewById(R.id.rlLoginShowItemLogin);
                rlMainItemMsg = itemView.findViewById(R.id.rlMainItemLogin);
                rlCall = itemView.findViewById(R.id.rlCall);
            }
        }
    }

    /**
     * Rebuilds listMsg from a flat user-list reply in which each user's fields carry an index
     * suffix, such as DeviceName0 and DeviceName1. Indices 0 to 1500 are tried, 1501 in all.
     * Missing keys give empty strings through optString, and an entry with no MobileDeviceID is
     * skipped, so gaps in the numbering are allowed.
     */
    private void getUserListResponse(String msg) {
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String objectID = jsonObject.optString("ObjectID");
            // endsWith accepts any decoded ObjectID whose text ends with ResReqUserList.
            if (decode(objectID).endsWith("ResReqUserList")) {
                listMsg.clear();
                for (int i = 0; i <= 1500; i++) {
                    try {
                        // Each entry is read inside its own try, so a failing entry is skipped
                        // without stopping the loop.
                        String MobileDeviceId = jsonObject.optString("MobileDeviceID" + i);
                        String DeviceID = jsonObject.optString("DeviceID" + i);
                        String DeviceName = jsonObject.optString("DeviceName" + i);
                        String DeviceProtocol = jsonObject.optString("DeviceProtocol" + i);
                        String PINNumber = jsonObject.optString("PINNumber" + i);
                        String PINRequired = jsonObject.optString("PINRequired" + i);
                        String DeviceConnectedToServer = jsonObject.optString("DeviceConnectedToServer" + i);
                        String PhNo = jsonObject.optString("PhNo" + i);

                        // MobileDeviceID, PINRequired and DeviceConnectedToServer are used as
                        // received. The other fields are Base64-decoded.
                        DeviceID = decode(DeviceID);
                        DeviceName = decode(DeviceName);
                        DeviceProtocol = decode(DeviceProtocol);
                        PINNumber = decode(PINNumber);
                        PhNo = decode(PhNo);

                        if (!MobileDeviceId.equals("")) {
                            // The entry whose decoded name matches the stored current user name is
                            // left out, so users do not see themselves.
                            if (!Pref.getStringValue(MessageActivity.this, Config.PREF_CURRENT_USER, "").equals(DeviceName)) {
                                ModelLogin modelLogin = new ModelLogin();
                                modelLogin.setMobileDeviceID(MobileDeviceId);
                                modelLogin.setDeviceID(DeviceID);
                                modelLogin.setDeviceName(DeviceName);
                                modelLogin.setDeviceProtocol(DeviceProtocol);
                                modelLogin.setPINNumber(PINNumber);
                                modelLogin.setPINRequired(PINRequired);
                                modelLogin.setDeviceConnectedToServer(DeviceConnectedToServer);
                                modelLogin.setMobileNumber(PhNo);
                                listMsg.add(modelLogin);

                                // Notifies after each addition, so while the adapter shows listMsg
                                // the rows fill in as they are parsed.
                                adapterMsg.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Hides the bar shown by getLoginList. This line is reached only for a matching
                // reply.
                progressBar.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a FuncReqUserList request that carries only its Base64 ObjectID, and the reply comes
     * back through mMessageReceiver. It ends the swipe spinner at once and shows the progress bar,
     * which getUserListResponse hides when the list arrives.
     */
    private void getLoginList() {
        try {
            String ObjectID = "FuncReqUserList";
            String ObjectID64 = Base64.encodeToString(ObjectID.getBytes("windows-1252"), Base64.DEFAULT);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ObjectID", ObjectID64.trim());
            sendMessageToService(jsonObject.toString() + "\0");
            refreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Base64-decodes the text and reads the bytes as windows-1252, the reverse of the encoding
     * used for requests. Any exception, such as malformed Base64, yields an empty string, so the
     * callers' equals checks fail instead of throwing.
     */
    public String decode(String obj64) {
        String objectID = "";
        try {
            byte[] bytesEncoded = Base64.decode(obj64, Base64.DEFAULT);
            objectID = new String(bytesEncoded, "windows-1252");
        } catch (Exception e) {
        }
        return objectID;
    }
}
