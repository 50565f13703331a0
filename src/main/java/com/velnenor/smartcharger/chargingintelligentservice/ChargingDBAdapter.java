/*
 * Stores charging history, prediction results and accuracy data for a discharging-time predictor
 * in a local SQLite database, with a little state kept in shared preferences and private files.
 * Each plug-in adds a training row that the matching unplug later completes, linked through the
 * "LastRealPluggedTime" preference. Cleanup passes drop old or unfinished rows and merge charges
 * split by brief unplugs. The stored rows then feed accuracy scoring and the weighted training
 * sets for the predictor. open() must run before any method that touches the database, and close()
 * releases it.
 */
package com.velnenor.smartcharger.chargingintelligentservice;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.velnenor.smartcharger.chargingintelligentservice.common.Utils;
import com.velnenor.smartcharger.chargingintelligentservice.predictor.DataSet;
import com.velnenor.smartcharger.chargingintelligentservice.predictor.DischargingTimePredictor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;

public class ChargingDBAdapter extends ChargingDBAdapterBase{

    /**
     * Used for shared preferences, private files such as "current_acc", and the charging-state
     * check.
     */
    private final Context context;
    private DatabaseHelper dbHelper;
    /**
     * Set only by open(), so every query method needs open() to have been called first.
     */
    private SQLiteDatabase db;

    public ChargingDBAdapter(Context context) {
        this.context = context;
        dbHelper = new DatabaseHelper(context);
    }
    
    /**
     * Creates the four tables on first use and rebuilds them on any version change.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
    	
    	public DatabaseHelper(Context context) {
            super(context, "chargingInfo.db", null, DATABASE_VERSION);
            mContext = context;
        }
    	
    	private Context mContext;

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE interface_table" +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "version INTEGER NOT NULL," + 
                    "next_unplugged_time INTEGER NOT NULL," +
                    "latest_accuracy INTEGER NOT NULL," +
                    "resumed_charging_time INTEGER NOT NULL" +
                    ");"); 
            db.execSQL("CREATE TABLE training_data_table" +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "local_standard_zerotime INTEGER NOT NULL," +
                    "weekday INTEGER NOT NULL," + 
                    "charging_time INTEGER NOT NULL," +
                    "discharging_time INTEGER NOT NULL," +
                    "real_charging_time INTEGER NOT NULL," +
                    "real_discharging_time INTEGER NOT NULL," +
                    "charging_dulation INTEGER NOT NULL" + 
                    ");");
            db.execSQL("CREATE TABLE power_state_table" +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "timestamp INTEGER NOT NULL," + 
                    "is_charging INTEGER NOT NULL," + 
                    "battery_level REAL NOT NULL," +
                    "charge_type INTEGER NOT NULL" + 
                    ");"); 
            db.execSQL("CREATE TABLE accuracy_table" +
                    " (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "predict_timestamp INTEGER NOT NULL," + 
                    "input_val1 INTEGER NOT NULL," +
                    "input_val2 INTEGER NOT NULL," +
                    "output_val1 INTEGER NOT NULL," + 
                    "result_val INTEGER NOT NULL," + 
                    "success INTEGER NOT NULL);"); 
        }

        /**
         * Every table is dropped and recreated, so all history is lost on a version change. The
         * stored "allweights" file is also deleted so that kept data matches the empty tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS interface_table");
            db.execSQL("DROP TABLE IF EXISTS training_data_table");
            db.execSQL("DROP TABLE IF EXISTS power_state_table");
            db.execSQL("DROP TABLE IF EXISTS accuracy_table");
            onCreate(db);
            mContext.deleteFile("allweights");
        }
    }
    
    public ChargingDBAdapter open() {
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        dbHelper.close();
    }
    
    /**
     * Adds a training row at plug-in with -1 placeholders for the discharge fields, which
     * insertDischargingTime fills in later. The full timestamp goes into real_charging_time, the
     * key used to find this row again.
     */
    public void insertChargingTime(long timestamp){
        ContentValues values = new ContentValues();
        values.put("local_standard_zerotime", Utils.getStartTimeOfTheDay(timestamp));
        values.put("weekday", Utils.getDayOfWeek(timestamp));
        values.put("charging_time", Utils.getTimeOfTheDay(timestamp));
        values.put("discharging_time", -1);
        values.put("real_charging_time", timestamp);
        values.put("real_discharging_time", -1);
        values.put("charging_dulation", -1);

        db.insertOrThrow("training_data_table", null, values);
        
        // Keeps the table bounded to about CHARGING_TABLE_NUM_OF_ITEMS rows by id.
        autoRemove("training_data_table", CHARGING_TABLE_NUM_OF_ITEMS);
        
        SharedPreferences preferences = context.getSharedPreferences("CISPredictor", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Records the plug-in time so the next unplug can find this row by real_charging_time.
        editor.putLong("LastRealPluggedTime", timestamp);
        editor.apply();
    }
    /**
     * 
     * @param timestamp
     * @return 
     *  true: finished.
     *  false: not finished.
     */
    public boolean insertDischargingTime(long timestamp){
    	// Completes the row opened by the last insertChargingTime. It returns false when no
    	// plug-in is pending or its row has been removed.
    	final SharedPreferences preferences = context.getSharedPreferences("CISPredictor", Context.MODE_PRIVATE);
        long lastRealPluggedTime  = preferences.getLong("LastRealPluggedTime", -1);
                
        if(lastRealPluggedTime == -1){
        	return false;
        }
       
        Cursor c = db.rawQuery("select * from training_data_table where real_charging_time= " + String.valueOf(lastRealPluggedTime)+";", null );
        if(c.getCount() == 0){
            c.close();
            return false;
        }

        c.moveToFirst();
        long ztime = c.getLong(c.getColumnIndex("local_standard_zerotime"));
        long realPlugTime = c.getLong(c.getColumnIndex("real_charging_time"));
        c.close();
        
        ContentValues values = new ContentValues();
        // discharging_time is measured from the start of the plug-in day, so a charge that ends
        // the next day gives a value past one day.
        values.put("discharging_time", timestamp - ztime);
        values.put("real_discharging_time", timestamp);
        values.put("charging_dulation", timestamp-realPlugTime);

        SharedPreferences.Editor editor = preferences.edit();
        // The pending plug-in is cleared before the update, so a second unplug event without a new
        // plug-in returns false at the first check.
        editor.putLong("LastRealPluggedTime", -1);
        editor.apply();
        
        return db.update("training_data_table", values, "real_charging_time="+lastRealPluggedTime, null) > 0;
    }
	public Accuracy getLatestAccuracy(DischargingTimePredictor predictor) {
		return getLatestAccuracy(System.currentTimeMillis(), predictor);
	}

	/**
	 * Scores the predictor against finished charges, newest first, and returns an integer percent,
	 * or -1 when nothing qualifies.
	 */
	public Accuracy getLatestAccuracy(long currTimestamp, DischargingTimePredictor predictor) {

		Accuracy ret = new Accuracy();
		int cntAll = 0;
		int cntCorrect = 0;
		// Charges of 3000 ms or shorter are ignored as noise.
		int threshold = 3000;
		int lastNWeek = 0;

		Cursor c = db.rawQuery("select * from training_data_table"
				+ " order by _id desc;", null);
		if (c.getCount() == 0) {
			c.close();
			ret.score = -1;
			return ret;
		}
		c.moveToFirst();
		while (true) {
			long dulation = c.getLong(c
					.getColumnIndex("charging_dulation"));
			int weekday = c.getInt(c
					.getColumnIndex("weekday"));
			long charging_timeOfDay = c.getLong(c
					.getColumnIndex("charging_time"));
			
			long dischargeTime= c.getLong(c
					.getColumnIndex("real_discharging_time"));

			double weeks = (currTimestamp - c.getLong(c
					.getColumnIndex("real_charging_time")));

			weeks /= (1000 * 60 * 60 * 24 * 7);
			// Rows whose plug-in lies after currTimestamp are skipped.
			if (weeks < 0) {
				if (!c.isLast()) {
					c.moveToNext();
					continue;
				}
				break;
			}
			lastNWeek = (int) weeks;
			
			// Unfinished charges (real_discharging_time still -1) are skipped, but lastNWeek has
			// already been updated from them.
			if(dischargeTime < 0){
				if (!c.isLast()) {
					c.moveToNext();
					continue;
				}
				break;
			}
			if (dulation > threshold && dulation <= 24*60*60*1000) {
				cntAll++;

				long outVal = predictor.predict(weekday,
						charging_timeOfDay, false);

				// Counts as correct when both actual and predicted durations are under 4 h, or
				// they differ by less than 1 h. For example, actual 5 h against predicted 5.5 h is
				// correct, while 3 h against 4.5 h is not.
				if ((dulation < 4*60*60*1000L 
				&& outVal < 4*60*60*1000L)
				|| Math.abs(dulation - outVal) < 3600000.0) {
					cntCorrect++;
				}
			}

			Log.d("cis", "lastNWeek, counter" + String.valueOf(lastNWeek) + ", "
					+ String.valueOf(cntAll));
			// Stops once it has reached a row at least one week old and has counted at least 7
			// samples.
			if (lastNWeek > 0 && cntAll >= 7) {
				break;
			}
			if (c.isLast()) {
				// The history ran out within the first week, which callers can use to treat the
				// score as provisional.
				if(lastNWeek == 0){
					ret.bLessThan1week = true;
				}
				break;
			}
			c.moveToNext();
		}
		c.close();

		if (cntAll == 0) {
			Log.d("cis", "Data is not enouch for accuracy calc.");
			ret.score = -1;
			return ret;
		}

		// For example, 5 correct out of 7 gives 71.43, stored as 71.
		double score = (cntCorrect * 100.0 / cntAll);
		Log.d("cis", String.format("Prev.week accuracy:%d/%d(%f %%)", cntCorrect,
				cntAll, score));
		ret.score = (int) score;

		return ret;
	}
	

	/**
	 * Rewrites up to the 100 newest rows, merging charges whose next plug-in came less than 10
	 * minutes after the previous unplug into one charge. It returns the change in row count, which
	 * is zero or negative.
	 */
	public int modifyTrainingTable_MergeInstantaneosInterruption() {
		final int thr = 10*60*1000;

		Cursor c = db.rawQuery("select * from training_data_table"
				+ " order by _id desc limit 100;", null);
		if (c.getCount() == 0) {
			c.close();
			return 0;
		}
		c.moveToFirst();

		// entries is ordered newest first, as the query returns it.
		LinkedList<TrainingEntry> entries = new LinkedList<TrainingEntry>();

		do {
			TrainingEntry entry = new TrainingEntry();

			entry.id = c.getLong(c.getColumnIndex("_id"));
			entry.dayOfWeek = c.getInt(c
					.getColumnIndex("weekday"));
			entry.startTimeOfDay = c.getLong(c
					.getColumnIndex("local_standard_zerotime"));
			entry.charging_timeOfDay = c.getLong(c
					.getColumnIndex("charging_time"));
			entry.discharging_timeOfDay = c.getLong(c
					.getColumnIndex("discharging_time"));

			entry.realCharingTime = c.getLong(c
					.getColumnIndex("real_charging_time"));
			entry.realDischargingTime = c.getLong(c
					.getColumnIndex("real_discharging_time"));
			entry.duration = c.getLong(c
					.getColumnIndex("charging_dulation"));

			entries.add(entry);
			if (!c.isLast()) {
				c.moveToNext();
			} else {
				break;
			}

		} while (true);
		c.close();

		if (entries.size() < 2) {
			return 0;
		}
		
		{// Delete
			// All loaded rows are deleted and the surviving or merged ones are reinserted below,
			// so they get new ids.
			for(TrainingEntry te: entries){
				db.delete("training_data_table", 
						"_id=" + te.id , null);
			}
		}
		
		{//Rebuild links
			for (int i = 0; i < entries.size() - 1; i++) {
				TrainingEntry te1 = entries.get(i);
				TrainingEntry te2 = entries.get(i + 1);
				// te1 is the newer row. A chain of linked rows has its newest member with only
				// bConnect, its oldest with only bConnected, and middle members with both. For
				// example, an unplug at 10:00 followed by a plug-in at 10:05 links the two rows.
				if (te1.realCharingTime - te2.realDischargingTime < thr) {
					te1.bConnect = true;
					te2.bConnected = true;
				}

			}
		}

		LinkedList<TrainingEntry> newEntries = new LinkedList<TrainingEntry>();

		boolean bChangePref = true;

		for (int i = 0; i < entries.size(); i++) {
			Log.d("cis", ":merge search i=" + i);
			TrainingEntry te = entries.get(i);
			if (!te.bConnect && !te.bConnected) {
				newEntries.add(te);
				continue;
			}
			// Middle members of a chain are dropped; only the merged row built at the chain start
			// survives.
			if (te.bConnect && te.bConnected) {
				//nothing
			} else if (te.bConnect && !te.bConnected) {
				Log.d("cis", ":startpoint found");
				int j;
				for (j = i + 1; j < entries.size(); j++) {
					Log.d("cis", ":merge search i,j=" + i + "," + j);
					TrainingEntry te2 = entries.get(j);
					// Scans forward to the oldest member of the chain, the first row that is
					// connected but does not connect further.
					if(te2.bConnect || !te2.bConnected){
						continue;
					}
					Log.d("cis", ":endpoint found");
					TrainingEntry tne = new TrainingEntry();
					
					// The merged charge starts at the oldest row's plug-in and ends at the newest
					// row's unplug.
					tne.dayOfWeek = te2.dayOfWeek;
					tne.startTimeOfDay = te2.startTimeOfDay;
					tne.charging_timeOfDay = te2.charging_timeOfDay;
					tne.realCharingTime = te2.realCharingTime;

					tne.discharging_timeOfDay = te.discharging_timeOfDay;
					tne.realDischargingTime = te.realDischargingTime;

					if(tne.realDischargingTime == -1){
						tne.duration = -1;
						// Only the first merged chain, the newest, can still be charging, so only
						// it updates the pending plug-in used by insertDischargingTime.
						if(bChangePref){
							Log.d("cis", ":update pref");
							SharedPreferences preferences = this.context.getSharedPreferences(
						        "CISPredictor",
						        Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putLong("LastRealPluggedTime", tne.realCharingTime);
							editor.apply();
						}
					}else{
						tne.duration = tne.realDischargingTime  - tne.realCharingTime ;
					}

					newEntries.add(tne);
					bChangePref = false;
					break;
				}
			}
		}
		// Reinserted oldest first so that new ids keep chronological order.
		Collections.reverse(newEntries);

		for (TrainingEntry entry : newEntries) {

			ContentValues values = new ContentValues();
			values.put("weekday", entry.dayOfWeek);
			values.put("local_standard_zerotime", entry.startTimeOfDay);
			values.put("charging_time", entry.charging_timeOfDay);
			values.put("discharging_time",
					entry.discharging_timeOfDay);

			values.put("real_charging_time",
					entry.realCharingTime);
			values.put("real_discharging_time",
					entry.realDischargingTime);
			values.put("charging_dulation", entry.duration);

			db.insert("training_data_table", "0", values);
		}
		// After the reversal this is the oldest reinserted row. If it is still open, it becomes
		// the pending plug-in.
		if(newEntries.getFirst().realDischargingTime == -1){
			SharedPreferences preferences = this.context.getSharedPreferences(
			        "CISPredictor",
			        Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("LastRealPluggedTime", newEntries.getFirst().realCharingTime);
			editor.apply();
		}

		return newEntries.size() - entries.size();
	}
	
	/**
	 * Deletes rows that plugged in before a fixed cutoff, then every unfinished row except the
	 * newest, which may be the charge still in progress. It returns the number of rows deleted.
	 */
	public int modifyTrainingTable_RemoveGarbage(){
		//Remove obsolete entries
		long lowerlimit = 1451487600000L;
		int counter;
		counter = db.delete("training_data_table", 
				"real_charging_time<" + lowerlimit, null);
		
		Cursor c = db.rawQuery("select * from training_data_table"
				+ " order by _id desc;", null);
		
		if(c.getCount() == 0){
			c.close();
			return counter;
		}
		
		c.moveToFirst();
		
		long maxID = c.getLong(c.getColumnIndex("_id"));
		c.close();
		
		//Delete entries with incomplete discharging time
		counter+=db.delete("training_data_table", 
				"real_discharging_time<0 and not "
				+ "_id=" + maxID,
				null);
		return counter;
	}
    /**
     * Runs only while the device is charging. The result mixes a deletion count, which is
     * positive, with the merge delta, which is zero or negative.
     */
    public int modityTrainingTable(){
    	if(!Utils.isCharging(context)){
			return 0;
		}
    	return modifyTrainingTable_RemoveGarbage()+
    	   modifyTrainingTable_MergeInstantaneosInterruption();
    }
	
	public int removeAllEntryOnTrainingTable(){
		return db.delete("training_data_table", null, null);
	}
    
    /**
     * Stores the next unplug time in whole minutes, together with a freshly computed accuracy, as
     * a new interface_table row.
     */
    public void insertPredictionIntoPredictTable(DischargingTimePredictor predictor, long nextUnPlugTime){
        long nextUnplugMinutes = nextUnPlugTime / (60*1000);
        ContentValues values = new ContentValues();
        values.put("version", DATABASE_VERSION);
        values.put("next_unplugged_time", nextUnplugMinutes);
        values.put("latest_accuracy", getLatestAccuracy(predictor).score);
        values.put("resumed_charging_time", -1);
        db.insertOrThrow("interface_table", null, values);
        
        autoRemove("interface_table", 3000);
    }
    /**
     * Logs a prediction with -1 for result and success until
     * insertResultOfPredictionIntoAccuracyTable fills them.
     */
    public void insertPredictedDataIntoAccuracyTable(long predictTime, long predictedDuration){
        
        long weekday = Utils.getDayOfWeek(predictTime);
        long timeOfTheDay = Utils.getTimeOfTheDay(predictTime);
        
        ContentValues values = new ContentValues();
        values.put("predict_timestamp", predictTime);
        values.put("input_val1", weekday);
        values.put("input_val2", timeOfTheDay);
        values.put("output_val1", predictedDuration);
        values.put("result_val", -1);
        values.put("success", -1);
        
        db.insertOrThrow("accuracy_table", null, values);
        autoRemove("accuracy_table", 3000);
    }
    
    public boolean insertResultOfPredictionIntoAccuracyTable(long resultTime){
        // Only the newest accuracy row is ever completed. The columns are read by position in the
        // create order: 0 is _id, 1 is predict_timestamp, 4 is output_val1.
        Cursor c = db.rawQuery("select * from accuracy_table order by _id desc", null );
        if(c.getCount() == 0){
            c.close();
            return false;
        }

        c.moveToFirst();
        int id= c.getInt(0);
        long timestamp = c.getLong(1);
        long predict = c.getLong(4);
        
        c.close();

        long result = resultTime-timestamp;
        ContentValues values = new ContentValues();
        values.put("result_val", result);
        // Same rule as getLatestAccuracy: within 1 h (3600000 ms), or both under 4 h (14400000
        // ms).
        values.put("success", (Math.abs(result-predict)<3600000L || (result<14400000L&&predict<14400000L)) ?1:0);
        
        return db.update("accuracy_table", values,"_id="+id, null) > 0;
    }
    
    /**
     * Builds a single-row cursor with the interface_table layout without touching the database.
     * Accuracy comes from the cached file, not a fresh calculation.
     */
    public Cursor createQueryCursor(long nextUnplugTime){
    	
    	final String TABLE_COLUMNS[] = {
        		"_id", 
                "version",
                "next_unplugged_time",
                "latest_accuracy",
                "resumed_charging_time"
        };
    	
        long nextUnplug = nextUnplugTime/ (60*1000);
        // The id changes every 600 ms.
        long id = System.currentTimeMillis()/600;
        int resumedChargingTime = -1;
        
        int latestAcc = loadAcc().score;

        MatrixCursor c = new MatrixCursor(TABLE_COLUMNS);
        Object[] columnValues = {
        		id,
        		DATABASE_VERSION,
                nextUnplug,
                latestAcc,
                resumedChargingTime
                };
        c.addRow(columnValues);
        
        return c;
    }
    public Cursor getInterfaceTable(){
        return db.query("interface_table", null, null, null, null, null, null);
    }
    
    public  Cursor getTrainingDataTable(){
        return db.query("training_data_table", null, null, null, null, null, null);
    }
    
    public  Cursor getPowerTable(){
        return db.query("power_state_table", null, null, null, null, null, null);
    }
    public  Cursor getAccTable(){
        return db.query("accuracy_table", null, null, null, null, null, null);
    }

    public LinkedList<DataSet> getRecentDataSet(DischargingTimePredictor predictor) throws OutOfMemoryError{
    	long currTimestamp = System.currentTimeMillis();
    	return getRecentDataSet(currTimestamp, predictor);
    }
	/**
	 * Builds training samples: first, the predictor's own outputs for every half-hour slot of each
	 * weekday, then samples from real history repeated by recency.
	 */
	public LinkedList<DataSet> getRecentDataSet(long currTimestamp, DischargingTimePredictor predictor){

		LinkedList<DataSet> dataSet = new LinkedList<DataSet>();
		for(int day=0;day<7;day++){
			for(int i=0;i<24*2;i++){
				double input[] = new double[8];
				for(int k=0;k<input.length;k++){
					input[k] = 0;
				}
				// input[0] is the slot as a fraction of a day (slot 47 gives 23.5/24, about
				// 0.979), and inputs 1 to 7 one-hot encode the day, giving 336 anchor samples.
				input[0] = ((double)i) * 0.5 / 24.0;
				input[day+1] = 1;
				double out[] = predictor.forward(input);
				
				DataSet tmp = new DataSet();
				tmp.input = input;
				tmp.output = out;
				
				dataSet.add(tmp);
			}
		}

		Cursor c = db.rawQuery("select * from training_data_table"
				+ " order by _id desc;", null);

		if (c.getCount() == 0) {
			c.close();
			return dataSet;
		}
		c.moveToFirst();

		// last holds the plug-in time of the next newer row, so the gap before it is the discharge
		// that followed this row's charge.
		long last = -1;
		boolean bLastLong=false;
		while (true) {
			int weekday = c.getInt(c.getColumnIndex("weekday"));
			long charging_timeOfDay = c.getLong(c.getColumnIndex("charging_time"));
			long duration = c.getLong(c.getColumnIndex("charging_dulation"));
			long realCharging = c.getLong(c.getColumnIndex("real_charging_time"));
			long realDischarging = c.getLong(c.getColumnIndex("real_discharging_time"));
			double weeks = (currTimestamp - realCharging);
			
			boolean bCurrentLong =  duration >= 60 * 60 * 4 * 1000;
			weeks /= (1000 * 60 * 60 * 24 * 7);
			if (weeks < 0) {
				if (!c.isLast()) {
					c.moveToNext();
					last = realCharging;
					bLastLong = bCurrentLong;
					continue;
				}
				break;
			}
			int weeks_step = (int) weeks;
			// Charges longer than a day are not used as samples.
			if (duration > 24*60*60*1000){
				if (!c.isLast()) {
					c.moveToNext();
					last = realCharging;
					bLastLong = bCurrentLong;
					continue;
				}
				break;
			}

			int cnt = 0;
			
			// newer weeks are weighted more heavily
			switch(weeks_step){
			case 0: cnt=4; break;
			case 1: cnt=3; break;
			case 2: cnt=2; break;
			case 3: cnt=1; break;
			default: break;
			}

			final int repeat = cnt;
			
			OnDatasetPrepared odp = new OnDatasetPrepared() {
				@Override
				public void onPrepared(DataSet dataset) {
					// Each prepared sample is appended repeat times, which weights it in training.
					for(int i =0; i<repeat;i++){
						dataSet.add(dataset);
					}
				}
			};
			if(realDischarging!= -1){
				
				// Only finished charges longer than 1 h yield a charging sample.
				if(duration > 3600000L){
					createDataChargingDuration(weekday, charging_timeOfDay, duration,
							bCurrentLong, odp);
				}
				
				if (last != -1){
					long dischargeDuration = (last - realDischarging);
					// A non-positive gap, such as overlapping rows, yields no discharging sample.
					if(dischargeDuration>0){
						createDataDischargingDuration(Utils.getDayOfWeek(realDischarging),
								Utils.getTimeOfTheDay(realDischarging), dischargeDuration, bLastLong, odp);
					}
				}
			}

			// Stops after the first processed row more than 4 weeks old, since later rows would
			// get zero weight.
			if (weeks_step  > 4) {
				break;
			}
			
			if (!c.isLast()) {
				c.moveToNext();
			} else {
				break;
			}

			last = realCharging;
			bLastLong = bCurrentLong;
		}
		c.close();
		return dataSet;
	}
	
	/**
	 * Trims by id rather than by count. With latest id 5000 and maxItems 3000, ids below 2000 are
	 * deleted. Nothing is deleted until the latest id exceeds maxItems.
	 */
	private void autoRemove(String tablename, int maxItems) {
		Cursor c = db.rawQuery("select * from " + tablename + " order by _id desc limit 1", null );
        if(c.getCount() == 0){
            c.close();
            return;
        }

        c.moveToFirst();

        long latestId = c.getLong(c.getColumnIndex("_id"));
        long remID = latestId - maxItems;
        if(remID > 0){
        	c.close();
        	db.execSQL("delete from "+tablename +" where _id < " + remID+";");
        }else{
        	c.close();
        }
	}

	public Accuracy loadAcc() {
		// Synchronized with saveAcc so a read never sees a half-written file. The file holds an
		// int score followed by a boolean.
		synchronized(this){
			Accuracy acc = new Accuracy();

			if (context.getFileStreamPath("current_acc").exists()) {
				try (final InputStream inputs = context
						.openFileInput("current_acc")) {

					try (final DataInputStream ins = new DataInputStream(inputs)) {
						acc.score = ins.readInt();
						acc.bLessThan1week = ins.readBoolean();

					} catch (IOException e) {
						Log.e("cis", "Some read problem exists (accuracy)");
						return acc;
					}

				} catch (FileNotFoundException e) {
					Log.e("cis", "File not found (accuracy)");
					return acc;

				} catch (IOException e) {
					Log.e("cis", "Some IO exception exists (accuracy)");
					return acc;
				}
			} else {
				// A missing file means no accuracy has been saved, reported as -1 as elsewhere.
				acc.score = -1;
			}
			return acc;
		}
	}
	
	/**
	 * Overwrites "current_acc" in the order loadAcc reads it: int score, then the boolean. Write
	 * errors are only logged.
	 */
	public void saveAcc(Accuracy acc) {
		synchronized(this){
			try (final OutputStream output = context.openFileOutput(
					"current_acc", Context.MODE_PRIVATE)) {

				try (final DataOutputStream outputs = new DataOutputStream(output)) {
					outputs.writeInt(acc.score);
					outputs.writeBoolean(acc.bLessThan1week);
					outputs.flush();

				} catch (IOException e) {
					Log.e("cis", "Some write problem exists (accuracy)");
					return;
				}

			} catch (FileNotFoundException e) {
				Log.e("cis", "File not found (accuracy)");
				return;
			} catch (IOException e) {
				Log.e("cis", "Some IO exception exists (accuracy)");
				return;
			}
		}
	}
}
