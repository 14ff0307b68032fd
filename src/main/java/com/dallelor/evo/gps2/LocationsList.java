/*
 * Keeps a list of saved GPS waypoints in a local SQLite table and shows them newest first, with a
 * text filter and a distance to each point that is refreshed on every location update. Tapping a
 * row opens a navigator screen. Long-pressing offers edit, external navigation, share and delete;
 * buttons clear the table or export and import GPX files. Every change to the table is followed by
 * populateListView, which rebuilds the three parallel lists pointsList, fullList and list, so
 * selectDB must have opened db first. When started with action "save", onCreate first stores the
 * point passed in the intent extras.
 */
package com.dallelor.evo.gps2;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Serves as its own location listener and its own click handler for the export, import and clear
 * buttons; the sensor callbacks are left empty.
 */
public class LocationsList extends Activity implements LocationListener,SensorEventListener,View.OnClickListener{
	/**
	 * Opened by selectDB and kept open for the activity's life; every query and update in this
	 * class goes through it.
	 */
	private SQLiteDatabase                       db;
	/**
	 * Shared cursor, used both by populateListView and by the duplicate check in parseXML; each of
	 * them closes it after use.
	 */
	private Cursor                               c                = null;
	private ListView                             listView;
	/**
	 * Adapter over list, rebuilt by each populateListView call; its filter replaces list with the
	 * matching entries.
	 */
	private ArrayAdapter<String>                 adapter;
	/**
	 * Rows currently shown, that is fullList narrowed by the search text; positions in the
	 * ListView index into this list.
	 */
	private ArrayList<String>                    list             = null;
	/**
	 * Every row's display string as "description|" or "description|stamp|distance", kept at the
	 * same index as its point in pointsList.
	 */
	private ArrayList<String>                    fullList         = null;
	private EditText                             inputSearch;
	/**
	 * Holds the fullList index of the row last tapped or long-pressed, not its position in the
	 * filtered view.
	 */
	private int                                  currentPosition;
	/**
	 * One entry per table row; getLocation() gives description, latitude and longitude at indexes
	 * 0, 1 and 2.
	 */
	private List<LocPoints>                      pointsList;
	/**
	 * Point chosen by the last tap or long press; the context menu actions read it once the user
	 * picks an item.
	 */
	private LocPoints                            currentValue;
	private boolean                              liteTheme        = false;
	private SharedPreferences                    prefs            = null;
	/**
	 * Last fix passed to onLocationChanged.
	 */
	private Location                             currentLocation  = null;
	private static final int                     TWO_MINUTES      = 1000 * 60 * 2;
	/**
	 * Chooses miles over kilometres for the distance text; read from the "imperialSys" preference.
	 */
	private boolean                              imperial         = false;
	// Kept in a field: SharedPreferences holds its listeners only weakly.
	private SharedPreferences.OnSharedPreferenceChangeListener listener;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_locations_list);


		// Requests are asynchronous and all use request code 1, so the location updates below may
		// be requested before the user has answered.
		if (ContextCompat.checkSelfPermission(LocationsList.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(LocationsList.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(LocationsList.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
		}

		if(ContextCompat.checkSelfPermission(LocationsList.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
				ContextCompat.checkSelfPermission(LocationsList.this, Manifest.permission.READ_EXTERNAL_STORAGE) !=PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(LocationsList.this, new String[] {  Manifest.permission.WRITE_EXTERNAL_STORAGE ,  Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
		}
		if( ContextCompat.checkSelfPermission(LocationsList.this, Manifest.permission.CAMERA) !=PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(LocationsList.this, new String[] {   Manifest.permission.CAMERA }, 1);
		}




		listView = (ListView) findViewById(R.id.listViewContainer);
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		//Get current location
		try {
			LocationManager mlocManager = (LocationManager) getSystemService(LOCATION_SERVICE);

			// Updates every 2000 ms from the best matching provider and every 5000 ms from the
			// network provider, with no minimum distance. Any exception, such as a
			// SecurityException while permission is still missing, skips the second request and
			// shows the toast.
			mlocManager.requestLocationUpdates(getProviderName(), 2000, 0, this);
			mlocManager.requestLocationUpdates("network", 5000, 0, this);
		} catch(Exception e){
			Toast.makeText(LocationsList.this,"Please enable GPS provider and accept location permissions!", 2000).show();
		}

		// Must run before the save branch and populateListView, which both use db.
		selectDB();
		Intent requestIntent = getIntent();

		// A "save" request stores the point before the list is built, so the new row shows at
		// once.
		if(requestIntent.getStringExtra("action").equals("save")){
			String description = requestIntent.getStringExtra("description");
			String latitude = requestIntent.getStringExtra("latitude");
			String longitude = requestIntent.getStringExtra("longitude");

			// The stored description becomes "name|stamph": the part after the bar is the
			// timestamp in this pattern with an "h" appended, and getView later shows it as the
			// second line.
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			Date date = new Date();
			String strDate = df.format(date);

			description = description.concat("|"+strDate+"h");
			// Values are bound as arguments, so quotes in the description need no escaping here.
			db.execSQL("INSERT INTO locations VALUES(?,?,?);", new Object[]{description, String.valueOf(latitude), String.valueOf(longitude)});
		}
		populateListView();
		registerForContextMenu(listView);

		//Open the navigator for the tapped location
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Maps the filtered position to fullList by matching the display string;
				// pointsList shares fullList's indexes. With duplicate strings, indexOf returns
				// the first match.
				currentPosition = position;
				String value = list.get(position);
				int index = fullList.indexOf(value);
				currentPosition = index;
				currentValue = pointsList.get(index);

				// Hides the keyboard opened by the search box before leaving the screen.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0); 

				Intent intent = new Intent(LocationsList.this,Navigator.class);

				// Chooses the lite navigator when the liteTheme preference is on; both targets get
				// the same extras.
				if(liteTheme){intent = new Intent(LocationsList.this,NavigatorLite.class);}

				intent.putExtra("description",currentValue.getLocation()[0]);
				intent.putExtra("latitude",currentValue.getLocation()[1]);
				intent.putExtra("longitude",currentValue.getLocation()[2]);
				intent.putExtra("action","navigator");
				startActivity(intent);
			}
		});

		findViewById(R.id.exportGPX).setOnClickListener(this);
		findViewById(R.id.importGPX).setOnClickListener(this);
		findViewById(R.id.clearList).setOnClickListener(this);

		//Filter the list
		inputSearch.addTextChangedListener(new TextWatcher() {
			// Each keystroke asks the adapter for a new Filter, which runs performFiltering and
			// then publishResults.
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				// When user changed the Text
				LocationsList.this.adapter.getFilter().filter(cs);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		listView.setFocusableInTouchMode(true);
		listView.requestFocus();

		// Both flags are read here and re-read by the listener below, so a change made on another
		// screen applies to the next tap or location update.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		liteTheme = prefs.getBoolean("liteTheme",false);
		imperial = prefs.getBoolean("imperialSys", false);

		listener = new SharedPreferences.OnSharedPreferenceChangeListener() { 
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				liteTheme = prefs.getBoolean("liteTheme",false);
				imperial = prefs.getBoolean("imperialSys", false);
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(listener);
	}

	/**
	 * Doubles each single quote so the text can sit inside an SQL string literal, e.g. "Joe's"
	 * becomes "Joe''s"; text without a quote is returned unchanged.
	 */
	public String escapeLine(String line) {
		if (line.indexOf("'") == -1) {
			// nothing to escape
			return line;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\'') {
				sb.append("''");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public void onClick(View v) {
		// The three ids are told apart by id, so one listener serves all three buttons.
		if (v.getId() == R.id.exportGPX) {
			exportToGPX();
		}
		if (v.getId() == R.id.importGPX) {
			importFromGPX();
		}
		if (v.getId() == R.id.clearList) {
			clearList();
		}
	}

	/**
	 * Rebuilds pointsList, fullList, list and the adapter from the table. Distances are dropped
	 * from the display strings and come back on the next location update.
	 */
	public void populateListView(){
		// Columns come back in table order: description, latitude, longitude.
		c = db.rawQuery("SELECT * FROM locations", null);
		//Perform actions
		try{
			// An empty table only brings up the notice; the lists below are still replaced with
			// empty ones.
			if(c.getCount()==0)
			{
				new AlertDialog.Builder(this)
				.setTitle(getString(R.string.locationsempty))
				.setMessage(getString(R.string.leastone))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing - go back
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
				c.close();
			} 
			pointsList = new ArrayList<LocPoints>();
			list = new ArrayList<String>();
			fullList = new ArrayList<String>();

			// Walks the cursor from its last row back to its first, reversing the query's row
			// order.
			c.moveToLast();
			while(!c.isBeforeFirst()){
				// The trailing bar makes getView see a timestamp field even for descriptions
				// without one: "Peak" becomes "Peak|", which splits into "Peak" and "".
				list.add(c.getString(0)+"|");
				fullList.add(c.getString(0)+"|");
				LocPoints cValue = new LocPoints();
				cValue.setLocation(c.getString(0),c.getString(1),c.getString(2));
				pointsList.add(cValue);
				c.moveToPrevious();
			}

			// Uses the two-line system layout: text1 holds the name, text2 the timestamp and
			// distance.
			this.adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1, list) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView text1 = (TextView) view.findViewById(android.R.id.text1);
					TextView text2 = (TextView) view.findViewById(android.R.id.text2);
					String timestamp = "";
					String distance = "";
					// The limit of -1 keeps trailing empty fields, so "Home|stamp|" splits into
					// three parts with an empty third.
					String [] value = list.get(position).split("\\|",-1);

					String label = list.get(position);
					if(value.length>1){timestamp = value[1];label = value[0];}
					// The separator is only added when a distance exists, so rows before the first
					// fix show only the timestamp.
					if(value.length>2&&!value[2].equals("")){distance = "  |  "+value[2];} //get distance
					text1.setText(label);
					text2.setText(timestamp+distance);
					return view;
				}

				@Override
				public int getCount() {
					// Reads the field rather than the adapter's own copy, since publishResults
					// swaps the field for the filtered list.
					return list.size();
				}

				@Override
				public Filter getFilter() {
					Filter filter = new Filter() {

						@SuppressWarnings("unchecked")
						@Override
						protected void publishResults(CharSequence constraint,FilterResults results) {
							// With an empty constraint this assigns the fullList object itself, so
							// list and fullList then share their edits.
							list = (ArrayList<String>) results.values; 
							notifyDataSetChanged();
						}
						@Override
						protected FilterResults performFiltering(CharSequence constraint) {
							FilterResults filterResults = new FilterResults();
							if (constraint == null || constraint.length() == 0) {
								// No filter implemented we return all the list
								filterResults.values = fullList;
								filterResults.count = fullList.size();
							}
							else {
								// We perform filtering operation
								ArrayList<String> filteredList = new ArrayList<String>();

								for (int i=0; i < fullList.size(); i++) {
									String value = fullList.get(i);
									// Case-insensitive substring match on the whole display
									// string, so timestamps and distances match too.
									if (value.toUpperCase().contains(constraint.toString().toUpperCase()))

										filteredList.add(value);
								}
								filterResults.values = filteredList;
								filterResults.count = filteredList.size();
							}
							return filterResults;
						}
					};
					return filter;
				}
			};
			listView.setAdapter(adapter);
		}
		finally {
			// Runs on every path, including after the empty-table branch has already closed the
			// cursor.
			c.close();
		}
	}

	public void selectDB(){
		//Select database file
		db=openOrCreateDatabase("GPSLocationsDB", Context.MODE_PRIVATE, null); 
		db.execSQL("CREATE TABLE IF NOT EXISTS locations (" +
				"description VARCHAR," +
				"latitude VARCHAR," +
				"longitude VARCHAR);"); 
	}

	// ==================== Context Menu ================================== //
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Same position-to-fullList mapping as the item click, so currentValue refers to the
		// long-pressed point.
		currentPosition = info.position;
		String value = list.get(currentPosition);
		int index = fullList.indexOf(value);
		currentPosition = index;
		currentValue = pointsList.get(index);
		// Shows only the name part before the first bar.
		menu.setHeaderTitle("Select action for "+currentValue.getLocation()[0].split("\\|", -1)[0]+":");
		// The item ids 1 to 5 are the cases handled by onContextItemSelected.
		menu.add(1, 1, 1, getString(R.string.editdescription));
		menu.add(1, 2, 2, getString(R.string.openexternal));
		menu.add(1, 3, 3, getString(R.string.sharewp));
		menu.add(1, 4, 4, getString(R.string.delete));
		menu.add(1, 5, 5, getString(R.string.cancel));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			editWP(currentValue.getLocation()[0]);
			return true;
		case 2:
			String lat=currentValue.getLocation()[1];
			String lon=currentValue.getLocation()[2];
			// Hands the coordinates to an external navigation app through a navigation URI of the
			// form q=lat,lon.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse("google.navigation:q="+lat+","+lon));
			startActivity(intent);
			return true;
		case 3:
			String description = currentValue.getLocation()[0];
			String latitude = currentValue.getLocation()[1];
			String longitude = currentValue.getLocation()[2];
			// Coordinates are stored as text, so they are parsed to float here for share.
			share(description,Float.parseFloat(latitude),Float.parseFloat(longitude));
			return true;
		case 4:
			final Context context = this;
			new AlertDialog.Builder(this)
			.setMessage(getString(R.string.deleteconfirmation))
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String description = currentValue.getLocation()[0];
					String latitude = currentValue.getLocation()[1];
					String longitude = currentValue.getLocation()[2];
					// Deletes every row whose description matches exactly, so rows with the same
					// description go together.
					db.execSQL("DELETE FROM locations WHERE description=?", new Object[]{description}); 

					// Refreshed before the toast so the removed row disappears at once.
					populateListView();

					String [] value = description.split("\\|", -1);
					Toast.makeText(context, value[0]+ getString(R.string.wasdeleted), Toast.LENGTH_SHORT).show();
				}
			})
			.setNegativeButton(android.R.string.no, null).show();
			return true;
		case 5:
			// cancel
			return true;
		default:
			return true;
		}
	}
	// ==================== End of Context Menu ================================== //

	public void share(String description, float latitude, float longitude){

		// Map link built from the float values, next to the degree, minute and second forms below.
		String gmaps = "http://maps.google.com/maps?q=" + String.valueOf(latitude) + "," + String.valueOf(longitude);
		String lat = decimalToDMS(latitude);
		String lon = decimalToDMS(longitude);
		// Only the name before the first bar is shared; the timestamp is left out.
		String[] values = description.split("\\|", -1);
		String name = values[0];
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// Lines are separated with CRLF: name, latitude, longitude, then the map link.
		String message = name + "\r\n" +
				getString(R.string.lat)+": " + lat + "\r\n" +
				getString(R.string.lon)+": " + lon + "\r\n" +
				getString(R.string.gmap)+": " + gmaps;

		sendIntent.putExtra(Intent.EXTRA_SUBJECT, name);
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(sendIntent,getString(R.string.sharevia)));
	}


	/**
	 * Converts decimal degrees to text in degree, minute and second form. Traced for -33.5: mod is
	 * -0.5 and intPart is -33, giving "-33"; then coord is -30.0, giving minutes "30"; seconds
	 * come out as "0.0", so the result is -33°30'0.0".
	 */
	public String decimalToDMS(double coord) {
		String output, degrees, minutes, seconds;

		//gets the modulus the coordinate divided by one (MOD1).
		//in other words gets all the numbers after the decimal point.
		//e.g. mod = 87.728056 % 1 == 0.728056
		//
		//next get the integer part of the coord. On other words the whole number part.
		//e.g. intPart = 87
		double mod = coord % 1;
		// The cast truncates toward zero, so for -0.5 intPart is 0 and the sign comes only from
		// the coord < 0 test, giving "-0".
		int intPart = (int)coord;

		//set degrees to the value of intPart 
		//e.g. degrees = "87"
		degrees = (coord < 0 ? "-" : "") + Math.abs(intPart);

		//next times the MOD1 of degrees by 60 so we can find the integer part for minutes.
		//get the MOD1 of the new coord to find the numbers after the decimal point.
		//e.g. coord = 0.728056 * 60 == 43.68336
		//     mod = 43.68336 % 1    == 0.68336
		//
		//next get the value of the integer part of the coord.
		//e.g. intPart = 43
		coord = mod * 60;
		mod = coord % 1;
		intPart = (int)coord;

		//set minutes to the value of intPart.
		//e.g. minutes = "43"
		minutes = String.valueOf(Math.abs(intPart));

		//do the same again for minutes 
		//e.g. coord = 0.68336 * 60 == 41.0016
		//e.g. mod   = 41.0016 % 1 == 0.0016
		coord = mod * 60;

		//set seconds to the value of coord rounded to 3 decimals
		//e.g. seconds = "41.002"
		seconds = String.valueOf(Math.abs(Math.round(coord * 1000) / 1000d));

		//return the final string we built.
		output = degrees + "°" + minutes + "'" + seconds + "\"";
		return (output);
	}

	/**
	 * Builds a GPX document in memory: a gpx root with one wpt per point, holding lat and lon
	 * attributes and a name child. It returns "invalid" instead of throwing.
	 */
	public String generateGPX() {
		try {
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag(null, "gpx");

			// Follows pointsList order, which is the list's newest-first order.
			for(LocPoints point:pointsList){
				String [] value = point.getLocation();
				serializer.startTag(null, "wpt");
				serializer.attribute("", "lat", value[1]);
				serializer.attribute("", "lon", value[2]);
				serializer.startTag(null, "name");
				// Writes the full stored description, timestamp included, so importing this file
				// back finds every name already stored and adds nothing.
				serializer.text(value[0]);
				serializer.endTag(null, "name");
				serializer.endTag(null, "wpt");
			}

			serializer.endTag(null, "gpx");
			serializer.endDocument();
			serializer.flush();
			return writer.toString();
		}
		catch(FileNotFoundException ex) {
			ex.printStackTrace();
			return "invalid";
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			return "invalid";
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
			return "invalid";
		}
		catch (IOException e) {
			e.printStackTrace();
			return "invalid";
		}
	}

	/**
	 * Opens a folder browser that starts at the external storage root; OK saves the GPX file into
	 * the folder whose path the dialog's text view shows.
	 */
	public void exportToGPX(){
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Choose folder to save profile");
		final View dialogView = getLayoutInflater().inflate(R.layout.dialog_selectfolder, null);

		final ListView lv = (ListView) dialogView.findViewById(R.id.lvDirectories);
		String path =  Environment.getExternalStorageDirectory().toString();
		TextView tv = (TextView) dialogView.findViewById(R.id.tvJamesBond);
		tv.setText(path);

		final ArrayList<String> items = listFolders(path); // get folders

		final ArrayAdapter<String> fileList = new ArrayAdapter<String>(this,   
				android.R.layout.simple_list_item_1, items);
		AdapterView.OnItemClickListener ocl = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Items are folder names, with "..." standing for the parent folder.
				String chosenDir =((ListView) dialogView.findViewById(R.id.lvDirectories)).getItemAtPosition(position).toString().trim();
				String updir;

				// Going up cuts the shown path at its last slash, e.g. ".../a/b" becomes ".../a".
				if (chosenDir.compareTo("...") == 0) {
					int firstIndex;
					firstIndex =	((TextView) dialogView.findViewById(R.id.tvJamesBond))
							.getText().toString().lastIndexOf("/");
					updir =	((TextView) dialogView.findViewById(R.id.tvJamesBond))
							.getText().toString().substring(0,firstIndex);
				} else {
					updir =	((TextView) dialogView.findViewById(R.id.tvJamesBond))
							.getText().toString()
							+ "/" +chosenDir;
				}

				// Changes the same list object the adapter holds, so notifyDataSetChanged can show
				// the new folder's content.
				items.clear();
				ArrayList<String> newList = listFolders(updir);
				items.addAll(newList);
				((TextView) dialogView.findViewById(R.id.tvJamesBond)).setText(updir);


				fileList.notifyDataSetChanged();
			}
		};
		lv.setOnItemClickListener(ocl);
		lv.setAdapter(fileList);
		fileList.notifyDataSetChanged();

		alertDialogBuilder.setView(dialogView);

		alertDialogBuilder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				String tv = ((TextView) dialogView.findViewById(R.id.tvJamesBond)).getText().toString();
				// Saves into the folder shown when OK is pressed.
				saveGPX(tv);
			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {

				Toast.makeText(getApplicationContext(),
						getString(R.string.nothingsaved), Toast.LENGTH_SHORT).show();
			}
		});

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Lists the subfolder names of path; files are left out.
	 */
	public ArrayList<String> listFolders(String path)
	{
		ArrayList<String> directories = new ArrayList<String>();
		File folder = new File(path);
		File fileList[]= folder.listFiles();

		// The parent entry is added everywhere except the storage root, so browsing cannot go
		// above it.
		if(path.compareTo(Environment.getExternalStorageDirectory().toString()) != 0)
			directories.add("...");

		// listFiles returns null when the path can't be read, which leaves only the "..." entry.
		if (fileList != null) {
			for (File file : fileList) {
				if (file != null) {
					if(file.isDirectory())
						directories.add(file.getName());
				}
			}
		}
		return directories;
	}

	public void saveGPX(String path){
		OutputStreamWriter out = null;

		try {
			String xml = generateGPX();
			// The file name is fixed, and a FileOutputStream without append replaces any earlier
			// export in that folder.
			out = new OutputStreamWriter(new FileOutputStream(
					path+"/gpx_explorer.gpx"));
			out.write(xml);
			out.close();
		}
		catch(IOException e){
			Log.e("SAVE_FILE", e.toString());
			// The writer is closed, if open, and the failure shown in place of the saved message.
			try { if (out != null) out.close(); } catch (IOException ignored) { }
			Toast.makeText(getApplicationContext(), getString(R.string.nothingsaved), Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(getApplicationContext(),
				getString(R.string.pointsfile)+" 'gpx_explorer.gpx'", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Asks a file picker for a GPX file, and the result comes back in onActivityResult under
	 * request code 0.
	 */
	public void importFromGPX() {
		Intent defaultFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
		defaultFileIntent.setType("*/*");
		defaultFileIntent.addCategory(Intent.CATEGORY_OPENABLE);

		// A vendor-specific pick action, used instead of the standard content picker only when
		// some activity resolves it.
		Intent samsungIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
		samsungIntent.putExtra("CONTENT_TYPE", "*/*");
		samsungIntent.addCategory(Intent.CATEGORY_DEFAULT);

		Intent chooserIntent;
		if (getPackageManager().resolveActivity(samsungIntent, 0) != null)
		{
			chooserIntent = Intent.createChooser(samsungIntent, getString(R.string.opengpx));
		}
		else
		{
			chooserIntent = Intent.createChooser(defaultFileIntent, getString(R.string.opengpx));
		}

		try
		{
			// Request code 0 is the value onActivityResult checks for.
			startActivityForResult(chooserIntent, 0);
		}
		catch (ActivityNotFoundException ex)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.nofilemanager),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void clearList() {
		new AlertDialog.Builder(this)
		.setMessage(getString(R.string.deleteall))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Removes every row, then rebuilds the list, which brings up the empty-table
				// notice.
				db.execSQL("DELETE FROM "+"locations"); 
				populateListView();
			}

		})
		.setNegativeButton(android.R.string.no, null).show();
	}

	@Override
	protected void onActivityResult(final int requestCode,final int resultCode,final Intent returnedIntent) {
		// Only a successful pick made by importFromGPX is handled; cancelled picks and other
		// requests are ignored.
		if(requestCode==0&&resultCode==RESULT_OK)
		{
			Uri mediaFile = returnedIntent.getData();
			InputStream inputStream;
			try{
				ContentResolver cr = getContentResolver();
				inputStream =  cr.openInputStream(mediaFile);
				// Parse errors are reported inside parseXML, so this catch only sees failures to
				// open or close the stream.
				this.parseXML(inputStream);
				inputStream.close();
			}
			catch (IOException e)
			{
				System.out.println(e);
				Toast.makeText(getApplicationContext(),getString(R.string.unabletoload), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sets up a pull parser over the stream and turns XML and read errors into toasts.
	 */
	private void parseXML(InputStream inputStream)
	{

		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();

			// With namespaces off, getName returns the tag as written and the attributes can be
			// looked up with a null namespace.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(inputStream, null);
			this.parseXML(parser);
		}
		catch (XmlPullParserException e)
		{
			Toast.makeText(getApplicationContext(), getString(R.string.unabletoparse),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
		catch (IOException e)
		{
			Toast.makeText(getApplicationContext(),getString(R.string.unabletoload),
					Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}

	}

	/**
	 * Streams through the document and collects lat and lon from each wpt start tag and text from
	 * name elements. Each wpt end tag stores one point, after which the list is rebuilt once at
	 * the end.
	 */
	private void parseXML(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		int eventType = parser.getEventType();
		String tagName = null;
		// Cleared at every end tag, so whitespace after a closing name tag is not taken as the
		// name.
		Boolean inTag = false;
		String lat = "";
		String lon = "";
		String name = "";
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			switch (eventType)
			{
			case XmlPullParser.START_DOCUMENT:
				break;
			case XmlPullParser.START_TAG:
				tagName = parser.getName();
				inTag = true;
				if (tagName.equalsIgnoreCase("wpt"))
				{
					// These are kept as strings and stored unchanged, like points saved on the
					// device.
					lat = parser.getAttributeValue(null,"lat");
					lon = parser.getAttributeValue(null,"lon");
				}
				break;
			case XmlPullParser.TEXT:
				// text belongs to the most recently opened tag
				if (tagName.equalsIgnoreCase("name") && inTag)
				{
					name = parser.getText();
					System.out.println(name);
				}
				break;
			case XmlPullParser.END_TAG:
				tagName = parser.getName();
				inTag = false;
				//HERE SAVE
				if (tagName.equalsIgnoreCase("wpt"))
				{
					// A waypoint is inserted only when no row has exactly this description; saved
					// points carry a timestamp in their description, so a bare name rarely matches
					// them.
					c = db.rawQuery("SELECT * FROM locations WHERE description=?", new String[]{name});
					if(c.getCount()==0){
						db.execSQL("INSERT INTO locations VALUES(?,?,?);", new Object[]{name, String.valueOf(lat), String.valueOf(lon)});
					}
					c.close();
				}
				break;
			default:
				break;
			}
			eventType = parser.next();
		}
		// One rebuild after the whole file, not one per waypoint.
		populateListView();
	}

	/**
	 * Lets the user rename a point while its timestamp part is kept; the update targets rows by
	 * their old full description.
	 */
	public void editWP(String description){
		LayoutInflater li = LayoutInflater.from(this);
		View promptsView = li.inflate(R.layout.edit_wp, null);
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		confirmDialog.setView(promptsView);

		final String[] arrayText = description.split("\\|", -1);
		final EditText userInput = (EditText) promptsView.findViewById(R.id.editTextDialogUserInput);
		userInput.setText(arrayText[0]);

		confirmDialog.setCancelable(false).setPositiveButton("OK",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				String newDescription =userInput.getText().toString();

				// The timestamp is kept only when the old description split into exactly two
				// parts; an imported "Peak" renamed to "Top" is stored as "Top|".
				newDescription += "|"+(arrayText.length==2?arrayText[1]:"");
				// Every row with the old description is renamed, matching the delete rule.
				db.execSQL("UPDATE locations SET description=? WHERE description=?", new Object[]{newDescription, description});
				populateListView();
			}
		}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		AlertDialog d = confirmDialog.create();
		d.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The updates requested in onCreate last until the list closes.
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
	}
	
	/**
	 * Rewrites each display string as "name|stamp|distance" from the new fix, in both fullList and
	 * the filtered list, then redraws.
	 */
	@Override
	public void onLocationChanged(Location location) {
		currentLocation = location;
		for(int i = 0; i < fullList.size(); i++) {	
			LocPoints cValue = pointsList.get(i);
			// Temporary target built from the stored text coordinates; only its latitude and
			// longitude are used by distanceTo.
			Location destLocation = new Location("");
			float latitude = Float.valueOf(cValue.getLocation()[1]);
			float longitude = Float.valueOf(cValue.getLocation()[2]);
			destLocation.setLatitude(latitude);
			destLocation.setLongitude(longitude);
			if (currentLocation !=null){
				// distanceTo returns metres, so 1234 m becomes 1.234 km.
				float distanceF = (currentLocation.distanceTo(destLocation))/1000; //distance in Km
				String data = fullList.get(i);
				String[] values = data.split("\\|", -1);
				// Looked up before fullList.set below changes the string, since the old string is
				// what list still holds.
				int posIndex = list.indexOf(fullList.get(i));
				String dist;
				if(imperial){
					// Traced for 1.234 km: 1.234 × 0.621371192 ≈ 0.7668, then round(76.68) / 100
					// gives "0.77 mi".
					double dInm = distanceF * 0.621371192; //from Km to Miles
					dInm = Math.round(dInm*100.0)/100.0; //round to 2 decimals
					dist = String.valueOf(dInm)+" mi";
				} else {
					// Traced for 1.234 km: round(123.4) is 123, giving "1.23 km".
					double dInKm = Math.round(distanceF*100.0f)/100.0; //round to 2 decimals
					dist = String.valueOf(dInKm)+" km";
				}
				// Rows hidden by the filter are not in list, so only fullList gets their new text.
				if(posIndex>=0) list.set(posIndex,(values[0]+"|"+values[1]+"|"+dist));
				fullList.set(i,values[0]+"|"+values[1]+"|"+dist);
			}
		}
		adapter.notifyDataSetChanged();
	}
	/**
	 * Asks for an enabled provider that meets these criteria; getBestProvider relaxes criteria it
	 * can't meet and returns null only when no provider fits.
	 */
	private String getProviderName() {
		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_MEDIUM); // Desired power consumption level.
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // Accuracy requirement.
		criteria.setSpeedRequired(true); // Provider must report speed.
		criteria.setAltitudeRequired(true); // Provider must report altitude.
		criteria.setBearingRequired(true); // Provider must report bearing.
		criteria.setCostAllowed(false); // Provider must not incur monetary cost.

		// Provide the criteria and flag enabledOnly that tells
		// LocationManager only to return active providers.
		return locationManager.getBestProvider(criteria, true);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	/**
	 * Two null names count as equal; otherwise the names are compared with equals.
	 */
	private boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

}
