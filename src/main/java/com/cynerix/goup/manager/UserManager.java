/*
 * Stores user accounts in the user table of the app's SQLite database, reads them back, and
 * converts a user's height and weight between units. One shared instance comes from getInstance.
 * setUp must give it a Context before any database method runs, because every query opens the
 * database through GoUpDB with that context. The unit getters read the user's settings through
 * SettingsManager to learn which unit the stored numbers are in.
 */
package com.cynerix.goup.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynerix.goup.db.GoUpDB;
import com.cynerix.goup.model.Settings;
import com.cynerix.goup.model.User;
import com.cynerix.goup.util.AndUtils;
import com.cynerix.goup.util.DLog;

import com.google.common.io.BaseEncoding;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserManager {
    /**
     * Created on the first getInstance call and kept in this static field for the life of the
     * process.
     */
    private static UserManager instance = null;
    /**
     * Null until setUp runs; after that it keeps the first Context it was given.
     */
    private Context context;
    public static final String TAG = "UserManager";
    
    /**
     * Synchronized so that two threads racing on the first call still end up sharing one instance.
     */
    public static synchronized UserManager getInstance() {
        if (UserManager.instance == null) {
            UserManager.instance = new UserManager();
        }
        return UserManager.instance;
    }
    
    /**
     * Only the first call that finds no context stored takes effect; later calls are ignored, even
     * if they pass a different Context.
     */
    public void setUp(Context context) {
        if (this.context == null) {
            this.context = context;
        }
    }
    
    /**
     * Returns every user_id in the order SQLite yields them, since the query has no ORDER BY; an
     * empty table gives an empty list.
     */
    public List<Integer> getAllUserIDs() {
        List<Integer> userIDs = new ArrayList<Integer>();
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String sql = "SELECT user_id FROM user";
        Cursor cursor = db.rawQuery(sql, null);
        
        while (cursor.moveToNext()) {
            int userID = cursor.getInt(0);
            userIDs.add(userID);
        }
        cursor.close();
        return userIDs;
    }
    
    /**
     * True when at least one row has exactly this email. The email is a bound argument, so quotes
     * inside it need no escaping.
     */
    public boolean isUserExist(String email) {
        boolean isUserExist = false;
        DLog.e("", "isUserExist(A)");
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String sql = "SELECT email FROM user WHERE email = ?";
        Cursor cursor = db.rawQuery(sql, new String[] { email });
        
        // Only the existence of a first row matters, so the loop stops after one row.
        while (cursor.moveToNext()) {
            DLog.e("", "isUserExist(B)");
            isUserExist = true;
            break;
        }
        cursor.close();
        
        DLog.e("", "isUserExist(C) " + isUserExist);
        
        return isUserExist;
    }
    
    /**
     * Inserts a row and returns its new user_id, or -1 when the insert throws. The age column is
     * computed from dateOfBirth, and picture_path starts empty.
     */
    public int addUser(User user) {
        int newID = -1;
        String firstName = user.firstName;
        String lastName = user.lastName;
        int gender = user.gender.ordinal();
        String dateOfBirthString = AndUtils.stringFromDate(user.dateOfBirth);
        String email = user.email;
        // Only a salted hash of the password is stored; save() writes back the stored form it loaded.
        String password = hashPassword(user.password);
        int weight = user.weight;
        int height = user.height;
        int age = AndUtils.getAge(user.dateOfBirth);
        
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        // Names are formatted straight into the SQL text, so each single quote is doubled to keep
        // it inside the literal; for example a'b becomes a''b.
        lastName = lastName.replace("'","''");
        firstName = firstName.replace("'","''");
        // email and password are bound as arguments
        String sql = String.format("INSERT INTO user (first_name, last_name, gender, date_of_birth, email, password, weight, height, age, picture_path) "
                + "values('%s', '%s', %d, '%s', ?, ?, %d, %d, %d, '')",
                firstName, lastName, gender, dateOfBirthString, weight, height, age, "");
        DLog.e(TAG, sql);
        try {
            db.execSQL(sql, new Object[] { email, password });
            // last_insert_rowid is tracked per connection, so it must run right after the insert
            // on the same db handle to return this row's id.
            sql = "SELECT last_insert_rowid()";
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                newID = cursor.getInt(0);
                DLog.e("", newID + "");
            }
            DLog.e(TAG, "INSERT success" + " newID:" + newID);
            
            cursor.close();
        } catch (Exception e) {
            DLog.e(TAG, "INSERT failed");
        }
        
        return newID;
    }
    
    /**
     * PBKDF2 of the password with a new random salt, as hex "salt:hash".
     */
    private static String hashPassword(String password) {
        // Draws 16 fresh random bytes on each call, so hashing the same password twice gives
        // different output. The salt is kept in the result so the hash can be recomputed later.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            // 10000 iterations with a 256-bit key give 32 bytes of hash. In lower-case hex the
            // result is 32 salt characters, a colon and 64 hash characters, 97 in all.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return BaseEncoding.base16().lowerCase().encode(salt) + ":" + BaseEncoding.base16().lowerCase().encode(hash);
        } catch (GeneralSecurityException e) {
            // A missing algorithm becomes an unchecked exception. Hashing runs before addUser's
            // try block, so this exception reaches addUser's caller.
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * Deletes the user's settings and calibration rows before the user row. These are three
     * separate statements with no transaction, so a failure part-way leaves the earlier deletes
     * done. An unknown id deletes nothing.
     */
    public void deleteUser(int userID) {
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String sql = String.format("DELETE FROM settings WHERE user_id = %d", userID);
        db.execSQL(sql);
        sql = String.format("DELETE FROM calibration WHERE user_id = %d", userID);
        db.execSQL(sql);
        sql = String.format("DELETE FROM user WHERE user_id = %d", userID);
        db.execSQL(sql);
    }
    
    /**
     * Returns the user for this id, or null when no row matches; only the first row is read. The
     * password field receives the stored column text as is.
     */
    public User loadUser(int userID) {
        User user = null;
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        String sql = String.format("SELECT first_name, last_name, email, date_of_birth, weight, height, password, age, gender, picture_path FROM user WHERE user_id = %d", userID);
        DLog.e(TAG, sql);
        
        Cursor cursor = db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String firstName = cursor.getString(0);
            String lastName = cursor.getString(1);
            String email = cursor.getString(2);
            String dateOfBirthString = cursor.getString(3);
            int weight = cursor.getInt(4);
            int height = cursor.getInt(5);
            String password = cursor.getString(6);
            int age = cursor.getInt(7);
            int genderInt = cursor.getInt(8);
            String picturePath = cursor.getString(9);
            Date dateOfBirth = AndUtils.dateFromString(dateOfBirthString);
            // Gender is stored as the enum ordinal. An ordinal at or past the number of enum
            // values falls back to MALE.
            User.Gender gender = User.Gender.MALE;
            if (genderInt < User.Gender.values().length) {
                gender = User.Gender.values()[genderInt];
            }
            user = new User(firstName, lastName, email, password, dateOfBirth, age, weight, height, gender, picturePath);
            // The constructor takes no id, so the id is set afterwards; save relies on it for its
            // WHERE clause.
            user.userID = userID;
            
            DLog.e(TAG, "loadUser success");
            break;
        }
        if (user == null) {
            DLog.e(TAG, "loadUser failed");
        }
        cursor.close();
        return user;
    }
    
    /**
     * Overwrites every column of the row whose user_id equals user.userID; age comes from
     * user.getAge(). If no row matches, nothing changes. Failures are only logged, so the caller
     * gets no signal in either case.
     */
    public void save(User user) {
        String firstName = user.firstName;
        String lastName = user.lastName;
        int gender = user.gender.ordinal();
        String dateOfBirthString = AndUtils.stringFromDate(user.dateOfBirth);
        String email = user.email;
        String password = user.password;
        int weight = user.weight;
        int height = user.height;
        int age = user.getAge();
        String picturePath = user.picturePath;
        
        // Quotes are doubled for the same reason as in addUser, because both names go into the SQL
        // text.
        lastName = lastName.replace("'","''");
        firstName = firstName.replace("'","''");
        
        SQLiteDatabase db = GoUpDB.getInstance(context).getWritableDatabase();
        // email, password and picture_path are bound as arguments
        String sql = String.format("UPDATE user SET "
                + "first_name='%s', last_name='%s', "
                + "email=?, date_of_birth='%s', "
                + "weight=%d, height=%d, "
                + "password=?, age=%d, "
                + "gender=%d, picture_path=? "
                + "WHERE user_id=%d",
                firstName, lastName, 
                dateOfBirthString, 
                weight, height, 
                age,
                gender, user.userID);
        
        try {
            db.execSQL(sql, new Object[] { email, password, picturePath });
            DLog.e(TAG, "save success");
        } catch (Exception e) {
            DLog.e(TAG, "save failed");
        }
    }
    
    
    /**
     * Returns the height in centimetres. The stored value is converted only when the settings say
     * it was entered in inches; with no settings it is returned as stored. Each call loads the
     * settings again.
     */
    public float getHeightInCM(User user) {
        float height = user.height;
        Settings settings = SettingsManager.getInstance().loadSettings(user);
        if (settings != null) {
            if (settings.heightUnit == Settings.HeightUnit.INCH) {
                height = AndUtils.inchConvertToCM(height);
            }
        }
        return height;
    }
    
    /**
     * Mirror of getHeightInCM: converts only when the settings unit is CM, and otherwise returns
     * the stored value.
     */
    public float getHeightInInch(User user) {
        float height = user.height;
        Settings settings = SettingsManager.getInstance().loadSettings(user);
        if (settings != null) {
            if (settings.heightUnit == Settings.HeightUnit.CM) {
                height = AndUtils.cmConvertToInch(height);
            }
        }
        return height;
    }
    
    /**
     * Converts only when the settings unit is KG; with no settings or an LB unit it returns the
     * stored weight.
     */
    public float getWeightInLB(User user) {
        float weight = user.weight;
        Settings settings = SettingsManager.getInstance().loadSettings(user);
        if (settings != null) {
            if (settings.weightUnit == Settings.WeightUnit.KG) {
                weight = AndUtils.kgConvertToLb(weight);
            }
        }
        return weight;
    }
    
    /**
     * Converts only when the settings unit is LB; with no settings or a KG unit it returns the
     * stored weight.
     */
    public float getWeightInKG(User user) {
        float weight = user.weight;
        Settings settings = SettingsManager.getInstance().loadSettings(user);
        if (settings != null) {
            if (settings.weightUnit == Settings.WeightUnit.LB) {
                weight = AndUtils.lbConvertToKG(weight);
            }
        }
        return weight;
    }
}
