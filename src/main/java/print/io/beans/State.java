package print.io.beans;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import print.io.R;

import unnamed.StringUtils;

/**
 * Describes a state (Alabama AL 1) in the country with abbreviation and number.
 */
public class State 
{
	private String	name;
	private String	code;
	private int		count;
	
	/**
	 * Instantiate State Object with default values - Alabama, AL, 0
	 */
	public State()
	{
		// With no argument the object stands for the first entry of the states list, so a fallback
		// value is always a valid US state.
		name = "Alabama";
		code = "AL";
		count = 0;
	}
	
	/**
	 * Instantiate State Object with given params
	 * @param name
	 * @param code
	 * @param count
	 */
	public State(String name, String code, int count)
	{
		super();
		
		this.name = name;
		this.code = code;
		this.count = count;
	}
	
	/**
	 * Constructor for JSON
	 * @param jsonObject
	 */
	public State(JSONObject jsonObject)
	{
		// Missing keys do not throw: count falls back to 0 and name and code to empty strings, and
		// 0 makes the entry count as American.
		count = jsonObject.optInt("count");
		name =  jsonObject.optString("name");
		// The code field is read from the "abbr" key, so the JSON name and the field name differ.
		code =  jsonObject.optString("abbr");
	}
	
	/**
	 * Get the abbreviation of the state (Ex. AL)
	 * @return The abbr name of the state
	 */
	public String getCode()
	{
		return code;
	}
	
	/**
	 * Get the count of the state (Ex. 1)
	 * @return Count of the state
	 */
	public int getCount()
	{
		return count;
	}
	
	/**
	 * Returns the name of the state (Ex. Alabama)
	 * @return The name of the state
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * Get where the state is either in America or not, (If the count is less than 51) 
	 * Used for Filters
	 * @return True if count less than 51, False otherwise
	 */
	public boolean isAmerica()
	{
		// The filter rests on list order: entries numbered 0 to 50 are US states and 51 and above
		// are Canadian, so the numbering in the states resource must keep that split.
		return count < 51;
	}
	
	/**
	 * Filters States based on the given country code
	 * @param states All entries of states, both American and Canadian 
	 * @param country Code of the country
	 * @return A list of States, (Will be Empty List if Parameter String is not the US or CA code)
	 */
	public static List<State> filterStates(List<State> states, String country)
	{
		// A new list is always returned, never the input, so callers may change the result freely.
		List<State> filteredStates = new ArrayList<State>();
		
		// If no states, return empty filteredStates
		if(states == null)
		{
			return filteredStates;
		}
		
		// Get filter parameters
		boolean getUS = CountryCode.US.equalsCode(country);
		// When the country matches neither code, both flags are false and the result is empty.
		boolean getCA = CountryCode.CA.equalsCode(country);
		
		// Get filtered States and add to filterStates
		for(State s : states)
		{
			if(getUS && s.isAmerica())
			{
				filteredStates.add(s);
			}
			else if(getCA && !s.isAmerica())
			{
				filteredStates.add(s);
			}
		}
		
		return filteredStates;
	}
	
	/**
	 * Constructs a State Object from Given JSON String
	 * @param json JSON String to create
	 * @return New State Object of JSON if not empty, a new default State if json is empty or cannot be parsed
	 */
	public static State fromJsonString(String json) 
	{
		// If json is empty, return brand new State
		if(StringUtils.isEmpty(json)) return new State();
		
		try
		{
			Gson gson = new Gson();
			// Any parse failure yields the default State instead of an exception, so callers
			// cannot tell bad input from a real Alabama entry.
			return gson.fromJson(json, State.class);
		}
		catch(JsonParseException e)
		{
			return new State();
		}
	}
	
	/**
	 * Grabs all States and returns them as a list of States.
	 * @param ctx The Context to grab the States from
	 * @return A List of all States in the given Context
	 */
	public static ArrayList<State> loadStates(Context ctx)
	{
		// Get all states from res/raw/states
		InputStream is = ctx.getResources().openRawResource(R.raw.states);
		Writer writer = new StringWriter();
		
		// The buffer size only sets the chunk per read; the whole resource ends up in the writer
		// either way.
		char[] buffer = new char[1024];
		
		try
		{
			// Read the file
			Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			
			int n;
			
			// Process the states file
			while((n = reader.read(buffer)) != -1)
			{
				writer.write(buffer, 0, n);
			}
			
			// Close the file
			is.close();
		} catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch(IOException e)
		{
			e.printStackTrace();
		}
		
		// If reading failed partway, this holds whatever was read so far, and parsing below may
		// then throw and leave the result null.
		String jsonString = writer.toString();
		ArrayList<State> states = null;
		
		try
		{
			JSONObject jsonObject = new JSONObject(jsonString);
			// Check if states are noNull
			if(jsonObject == null) return null;
			
			// The top-level object must hold the list under the key "States", with a capital S.
			JSONArray statesJsonArray = jsonObject.optJSONArray("States");
			// Check if states are noNull
			if(statesJsonArray == null) return null;
			
			int statesLength = statesJsonArray.length();
			
			// Create a new states
			states = new ArrayList<State>(statesLength);
			// Loop through states, cast then add to states
			for(int i = 0; i < statesLength; i++)
			{
				// Entries that are not objects are skipped, so the list can be shorter than the
				// array.
				JSONObject stateRef = statesJsonArray.optJSONObject(i);
				if(stateRef != null)
				{
					states.add(new State(stateRef));
				}
			}
		} catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		// Null comes back when the "States" key is missing or parsing fails; an empty list comes
		// back only when the array is empty.
		return states;
	}

	@Override
	public String toString()
	{
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
