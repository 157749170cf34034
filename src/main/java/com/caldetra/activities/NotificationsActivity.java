package com.caldetra.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caldetra.Caldetra;
import com.caldetra.R;
import com.caldetra.push.PushMessage;
import com.caldetra.utils.ActivityHelper;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Lists the stored push messages, newest first. Tapping a web or deep link message makes it the
 * active push and brings the venues list back, whose doPushLogic opens what it points to.
 */
public class NotificationsActivity extends CaldetraBaseActivity {

    /**
     * Kept as a field so the click listener reads items from the same reversed list the rows show.
     */
    private ArrayAdapter<PushMessage> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);
        actionBarInit(getString(R.string.notifications));

        // Messages are appended as they arrive, so the reversed copy lists the newest first.
        ArrayList<PushMessage> notifications = new ArrayList<>(Caldetra.preferenceHelper.getNotifications());
        // Only the copy is reversed; the list the preference helper returned keeps its order.
        Collections.reverse(notifications);

        ListView lvNotifications = findViewById(R.id.list);
        mAdapter = new ArrayAdapter<PushMessage>(this, R.layout.list_item_notification, notifications) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The ListView hands back recycled rows; a new one is inflated only when there is
                // none.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_notification, parent, false);
                }
                PushMessage item = getItem(position);
                ((TextView) convertView.findViewById(R.id.notification_title)).setText(item.title);
                ((TextView) convertView.findViewById(R.id.notification_message)).setText(item.message);
                return convertView;
            }
        };
        // The empty view shows in place of the list when no message is stored.
        lvNotifications.setEmptyView((TextView) findViewById(R.id.notifications_empty_tv));
        lvNotifications.setAdapter(mAdapter);
        lvNotifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openNotification(mAdapter.getItem(position));
            }
        });
    }

    /**
     * Only the types VenuesListActivity.doPushLogic acts on are handed on; other messages stay
     * here.
     */
    private void openNotification(PushMessage item) {
        if (PushMessage.TYPE_WEB_LINK.equalsIgnoreCase(item.type) || PushMessage.TYPE_DEEP_LINK.equalsIgnoreCase(item.type)) {
            // This id is what VenuesListActivity.doPushLogic looks up.
            Caldetra.preferenceHelper.setActivePushId(item.id);
            // Brings back the venues list already in the task (or starts one, when a notification
            // opened this screen); its onResume fetches the bookings and then runs doPushLogic.
            ActivityHelper.launch(this, VenuesListActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Finishing also closes this screen when there was no venues list below it for
            // clear-top to remove.
            finish();
        }
    }

    @Override
    protected boolean needsToHandleError() {
        return false;
    }
}
