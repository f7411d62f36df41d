/*
 * Holds a list of strings and returns one of them at random, each with equal odds.
 */
package unnamed;

import java.util.List;
import java.util.Random;

public class WeightedPicker{
	public int adSourceId = 0;
	public int lowerBound;
	public int upperBound;
	public int retryLimit;
	public List<String> values;
	public String pickRandom(){
		// An empty list makes nextInt throw IllegalArgumentException.
		int i = new Random().nextInt(this.values.size());
		return this.values.get(i);
	}
}
