package eve.booleans;

/**	This class can be used to test the neural network and the evolutionary
	algorithm. After starting the programm there will be some questions:
	<br>1. Enter the number of runs per boolean function.
	<br>2. Enter the approach to the optimum, (fraction of the optimal fitness
	that ends a run)
	<br>3. Enter the bits per weight, (how many bits does one weight get?)
	<br>4. Enter the pool size, (how many genes will be in a pool?)
	<br>5. Enter the select rate, (fittest genes are kept)
	<br>6. Enter the mutation probability, (chance for a chromosome
	to be affected by mutation)
	At the end it displays the average number of generations needed
	for each boolean function.
*/
public class AnalyzeMain
{
	/**
	 * Runs interactively: analyze() reads every parameter from standard input, and any answer that
	 * is not a number ends the program with the parse exception thrown from here.
	 */
	public static void main(String[] args) throws Exception
	{			
		BoolNetAnalyzer bnanal = new BoolNetAnalyzer();
		bnanal.analyze();
	}		

}
