/*
 * Lists every stored user and lets the user switch to one or delete one. setUpUserList loads each
 * stored ID through UserManager into a User list for UserListAdapter, and a tap makes that user
 * the session user and replaces the content with UserFragment. A long press keeps the row's
 * TagView in tagViewOnLongClick and shows a reused yes/no dialog, whose yes deletes that row
 * through the adapter, so the dialog's OK depends on the long press that opened it.
 */
package com.cynerix.goup.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.cynerix.goup.adapter.UserListAdapter;
import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.DLog;
import com.cynerix.guoan.R;

import java.util.ArrayList;
import java.util.List;

public class UserListFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
    private static final String TAG = "UserListFragment";
    
    private ListView userListView;
    private UserListAdapter userListAdapter;
    /**
     * Set on each long press and read by the dialog's OK, which deletes the row at the position it
     * carries.
     */
    private UserListAdapter.TagView tagViewOnLongClick;
    private AlertDialog.Builder builder;
    private List<Integer> userIdList;
    
    private View.OnClickListener selectButtonClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v)
        {
            if (listener != null)
            {
                listener.onShowMenu();
            }
        }
    };
    
    /**
     * Reached only from the delete prompt, which is opened by a long press, so tagViewOnLongClick
     * already holds the pressed row.
     */
    private DialogInterface.OnClickListener popUpOKClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id)
        {
            
            ((UserListAdapter) userListView.getAdapter()).deleteItem(tagViewOnLongClick.getPosition());
        }
    };
    
    public UserListFragment()
    {
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        context = getActivity();
        
        view = inflater.inflate(R.layout.sc_user_list, container, false);
        Button selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(selectButtonClickListener);
        if (listener != null)
        {
            listener.setTabBarVisibility(View.GONE);
        }
        
        setUpUserList();
        setUpPromptBuilder();
        updateTitle();
        
        return view;
    }
    
    private void updateTextViews()
    {
        updateTitle();
    }
    
    private void setUpUserList()
    {
        userListView = (ListView) findViewById(R.id.listView);
        
        // Users are loaded one ID at a time, so the users list keeps the same order and size as
        // userIdList.
        userIdList = UserManager.getInstance().getAllUserIDs();
        List<User> users = new ArrayList<User>();
        for (int i = 0; i < userIdList.size(); i++)
        {
            User user = UserManager.getInstance().loadUser(userIdList.get(i).intValue());
            users.add(user);
        }
        
        // Without an attached activity no adapter or listeners are set and the list stays empty.
        if (context != null)
        {
            Settings settings = Session.getInstance().settings;
            if (settings == null)
            {
                // A default Settings lets the adapter format values even before any settings have
                // been loaded into the session.
                settings = new Settings();
            }
            userListAdapter = new UserListAdapter(context, users, settings);
            DLog.e("DLog", "Adapter count:" + userListAdapter.getCount());
            
            userListView.setAdapter(userListAdapter);
            
            userListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View v, int position, long arg3)
                {
                    
                    tagViewOnLongClick = (UserListAdapter.TagView) v.getTag();
                    
                    DLog.e("DLog", "onItemLongClickListener... " + tagViewOnLongClick.getName());
                    
                    promptDeleteDialog();
                    
                    // Returning true consumes the long press, so the row's normal click does not
                    // also fire and navigate away.
                    return true;
                }
            });
            
            userListView.setOnItemClickListener(this);
            
            DLog.e(TAG,
                    "userlistview selected index:" + userListView.getSelectedItemPosition() + ", count:"
                            + userListView.getAdapter().getCount() + "\ncheck mode:" + userListView.getChoiceMode());
        }
    }
    
    @Override
    public void updateTitle()
    {
        TextView nameTextView = ((TextView) findViewById(R.id.userNameTextView));
        nameTextView.setText(context.getString(R.string.user).toUpperCase());
    }
    
    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3)
    {
        
        // The adapter's item at this position, cast to User; a null item leaves the session user
        // unchanged but still opens the user screen.
        User user = (User) userListView.getItemAtPosition(position);
        
        if (user != null)
        {
            DLog.e(TAG, "user id:" + user.userID + ", user name:" + user.firstName + " " + user.lastName);
            // The chosen ID is stored first and loadUser then reloads the session user, so the
            // UserFragment opened next shows the chosen user.
            Session.getInstance().setPreferenceUserID(user.userID);
            Session.getInstance().loadUser();
        }
        
        Fragment fragment = new UserFragment();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // No back stack entry is added, so back does not return to this list.
        transaction.replace(R.id.contentFragment, fragment);
        transaction.commit();
    }
    
    @SuppressWarnings("unused")
    private void resetPosition()
    {
        BaseAdapter adapter = (BaseAdapter) userListView.getAdapter();
        User user = Session.getInstance().user;
        
        if (adapter.getCount() > 0 && user != null)
        {
            for (int i = 0; i < adapter.getCount(); i++)
            {
                User temp = (User) adapter.getItem(i);
                if (temp.userID == user.userID)
                {
                    userListView.clearFocus();
                    userListView.setItemChecked(i, true);
                    adapter.notifyDataSetChanged();
                    DLog.e(TAG, "index " + i + " should be selected, actually selected index:"
                            + userListView.getSelectedItemPosition());
                }
            }
        }
    }
    
    private void setUpPromptBuilder()
    {
        builder = new AlertDialog.Builder(getActivity());
        // The no button has a null listener and only dismisses the dialog.
        builder.setPositiveButton(R.string.popup_yes, popUpOKClickListener).setNegativeButton(R.string.popup_no,
                (DialogInterface.OnClickListener) null);
    }
    
    private void promptDeleteDialog()
    {
        // The same builder is reused, so the message is rebuilt on each long press with the
        // pressed row's name.
        builder.setMessage(getResources().getText(R.string.really_to_delete) + " " + tagViewOnLongClick.getName()
                + " ?");
        builder.show();
    }
}
