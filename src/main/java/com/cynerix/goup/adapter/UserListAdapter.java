/*
 * Lists stored users as user_list_row rows with a photo, name, gender, age, height and weight, and
 * deletes users on request. Each row keeps its views in a TagView made when it is first inflated.
 * Height and weight are stored in the units set by the settings given to the constructor. Both are
 * converted, so metric values show by default and imperial ones when the distance unit is MILE.
 * deleteItem removes the user from storage and from the list, then moves the Session to the first
 * remaining user, or clears it when none remain.
 */
package com.cynerix.goup.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynerix.goup.manager.Session;
import com.cynerix.goup.manager.SettingsManager;
import com.cynerix.goup.manager.UserManager;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;
import com.cynerix.goup.util.UIUtils;
import com.cynerix.guoan.R;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class UserListAdapter extends BaseAdapter
{

	/**
	 * Holds one row's views. The four detail fields are set to colorCode, which is black, once at
	 * creation. row_number keeps the position the row was first built for, so getPosition does not
	 * follow recycling.
	 */
	public class TagView
	{
		TextView fullName,height,age,gender,weight;
		int row_number;
		int colorCode = Color.BLACK;
		ImageView image;
		
		Button delete;
		
		public TagView(ImageView image, TextView fullName,TextView gender,TextView height,TextView age,TextView weight, int row_number) {
			this.image=image;
			this.fullName=fullName;
			this.gender=gender;
			this.height=height;
			this.age=age;
			this.weight=weight;
			this.row_number=row_number;
			this.gender.setTextColor(colorCode);
			this.height.setTextColor(colorCode);
			this.age.setTextColor(colorCode);
			this.weight.setTextColor(colorCode);

		};

		public String getName()
		{
			return fullName.getText().toString();
		}

		public Integer getPosition()
		{
			return row_number;
		}
	}
	
	private LayoutInflater myAdapterLayoutInflater;

	private Context mcontext;
	private List<User> userList;
	private Settings settings;

	public UserListAdapter(Context c, List<User> userList, Settings settings)
	{
		mcontext=c;
		myAdapterLayoutInflater=LayoutInflater.from(c);
		this.userList=userList;
		// A null settings falls back to a default Settings, so getView can read the units without
		// a null check.
		this.settings = settings == null ? new Settings() : settings;
	}
	

	
	/**
	 * The user is deleted from storage by userID before it leaves the list, while getItem can
	 * still find it. notifyDataSetChanged then redraws the list. position must be a valid index
	 * into userList.
	 */
	public void deleteItem(int position)
	{
		User user=(User) getItem(position);
		UserManager.getInstance().deleteUser(user.userID);
		userList.remove(position);
		this.notifyDataSetChanged();
		
		// switch the session to the first remaining user, if any
		if (getCount() > 0) {
			// The session user is reloaded from storage by id rather than taken from the list,
			// then its settings and calibration are loaded before Session.loadUser, which loads
			// the stored choice: the first user's id is stored first.
			User firstUser = (User)getItem(0);
			Session.getInstance().user = UserManager.getInstance().loadUser(firstUser.userID);
			SettingsManager.getInstance().loadSettings(firstUser);
			SettingsManager.getInstance().loadCalibration(firstUser);
			Session.getInstance().setPreferenceUserID(firstUser.userID);
			Session.getInstance().loadUser();
		} else {
			Session.getInstance().user = null;
		}
	}

	@Override
	public int getCount()
	{
		return userList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return userList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup par)
	{
		View v=null;
		TagView tag;
		if (convertView==null)
		{
			v=myAdapterLayoutInflater.inflate(R.layout.user_list_row,null);
			tag=new TagView((ImageView) v.findViewById(R.id.userImage),
							(TextView) v.findViewById(R.id.userName),
							(TextView) v.findViewById(R.id.userGender),
							(TextView) v.findViewById(R.id.userHeight),
							(TextView) v.findViewById(R.id.userAge),
							(TextView) v.findViewById(R.id.userWeight),
							position);
			v.setTag(tag);
		}
		else
		{
			v=convertView;
			tag=(TagView) v.getTag();
		}

		
		User user=userList.get(position);
		String name = user.firstName + " " + user.lastName;
		tag.fullName.setText(name);
		


		// The photo file is found from the userID. When the loader returns null, the bundled
		// empty_photo is shown instead.
		File file=AndUtils.getPhotoPathFromUserId(mcontext,user.userID);
		
		ImageView photo = (ImageView)v.findViewById(R.id.userImage);
		float width=0 ;
		float height=0;
		if (photo != null)
		{
			// The target size comes from dimension resources in pixels and is truncated to int.
			// photo is looked up again here, though it is the same view as tag.image.
			width = mcontext.getResources().getDimension(R.dimen.user_list_row_image_width);
			height = mcontext.getResources().getDimension(R.dimen.user_list_row_image_height);
			DLog.e("","width:" + width);
			DLog.e("","height:" + height);
			
				Bitmap bmp = UIUtils.loadPhotoFromPathAndFitSize(file,(int)width,(int)height);
				if (bmp == null) {
					bmp = BitmapFactory.decodeResource(mcontext.getResources(),R.drawable.empty_photo);
				} 
				tag.image.setImageBitmap(bmp);
		}
		
		// Male is written first and replaced only for FEMALE, so any other gender value shows as
		// male.
		tag.gender.setText(mcontext.getResources().getText(R.string.gender) + " : " + mcontext.getResources().getText(R.string.gender_male));
		if (user.gender == User.Gender.FEMALE) {
			tag.gender.setText(mcontext.getResources().getText(R.string.gender) + " : " + mcontext.getResources().getText(R.string.gender_female));
		}
		

		int weightKG;
		int weightLB;
		int heightCM;
		int heightInch;
		
		// user.weight is in settings.weightUnit. The other unit's value is converted, and the int
		// cast drops its fraction.
		if (settings.weightUnit == Settings.WeightUnit.KG) {
			weightKG = user.weight;
			weightLB = (int)AndUtils.kgConvertToLb(user.weight);
		} else {
			weightKG = (int)AndUtils.lbConvertToKG(user.weight);
			weightLB = user.weight;
		}
		

		if (settings.heightUnit == Settings.HeightUnit.CM) {
			heightCM = user.height;
			heightInch = (int)AndUtils.cmConvertToInch(user.height);
		} else {
			heightCM = (int)AndUtils.inchConvertToCM(user.height);
			heightInch = user.height;
		}
		
		// Metric text is written first. The MILE branch below overwrites weight and height, so
		// distanceUnit decides the units shown, not the weight or height unit.
		tag.height.setText(mcontext.getResources().getText(R.string.height) + " : " + heightCM + " " + mcontext.getResources().getText(R.string.cm));
		tag.age.setText(mcontext.getResources().getText(R.string.age) + " : " + user.getAge());
		tag.weight.setText(mcontext.getResources().getText(R.string.weight) + " : " + weightKG + " " + mcontext.getResources().getText(R.string.kg));
		
		if (settings.distanceUnit == Settings.DistanceUnit.MILE) {
			
			NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
			numberFormat.setMaximumFractionDigits(0);
			
			tag.weight.setText(mcontext.getResources().getText(R.string.weight) + " : " + weightLB + " " + mcontext.getResources().getText(R.string.lb));
			// In MILE mode height is shown as the text ftLongStringFromInch builds from the inch
			// value.
			tag.height.setText(mcontext.getResources().getText(R.string.height) + " : " + AndUtils.ftLongStringFromInch(heightInch, mcontext));
		}
		
		
		System.out.println("image width:" + tag.image.getLayoutParams().width + ", height:" + tag.image.getLayoutParams().height); 

		// The log line is printed only for the row of the session's current user.
		User sessionUser = Session.getInstance().user;
		if (sessionUser != null && user.userID == sessionUser.userID) {
			System.out.println("user.userid:" + user.userID + ", Session.getInstance().user.userID:" + Session.getInstance().user.userID);
		}

		return v;
	}
}
