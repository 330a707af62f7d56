package eve.booleans;

import eve.ga.BinaryMutationOnePntCrossOver;
import eve.ga.Generation;
import eve.ga.PopulationListener;
import eve.ga.PopulationManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**	This class tests the neural network and the evolutionary algorithm
	for a set of boolean functions and reports the average number
	of generations per test run of the evolution.
*/
public class BoolNetAnalyzer implements PopulationListener
{
	public void analyze() throws Exception
	{
		bneval = new BoolNetEvaluater();
		evolver = new BinaryMutationOnePntCrossOver();
		
		popMan = new PopulationManager(bneval, evolver);
		popMan.attachPopulationListener(this);

		//different boolean functions to test
		int[] functions = { BoolNetEvaluater.FUNC_A,
							BoolNetEvaluater.FUNC_NEGA,
							BoolNetEvaluater.FUNC_AND,
							BoolNetEvaluater.FUNC_NAND,
							BoolNetEvaluater.FUNC_OR,
							BoolNetEvaluater.FUNC_NOR,
							BoolNetEvaluater.FUNC_XOR, 
							BoolNetEvaluater.FUNC_AEQUI
							};
		results = new float[functions.length];
					
		BufferedReader bufIn =
			new BufferedReader(new InputStreamReader(System.in));
		
		System.out.print("\nRuns per function? ");
		int runs =
			Integer.parseInt(bufIn.readLine().trim());

		System.out.print("\nApproach to optimum? ");
		// Each of the four input pairs adds at most 1 to the fitness, so 4 is the best possible
		// score. For example, 0.95 gives 3.8. A fraction above 1 can never be reached, so the run
		// would never stop.
		maxFit = optFit * Float.parseFloat(bufIn.readLine().trim());

		System.out.print("\nBits per Weight? ");
		int bpw =
			Integer.parseInt(bufIn.readLine().trim());
		// This must be set before any pool is created, so that gene length matches what decode()
		// expects.
		bneval.bitsPerWeight = bpw;
			
		System.out.print("\nPool size? ");
		poolsize =
			Integer.parseInt(bufIn.readLine().trim());

		System.out.print("\nSelect Rate? ");
		evolver.setSelectionRate(
			Float.parseFloat(bufIn.readLine().trim()));

		System.out.print("\nMutation Prob.? ");
		evolver.setMutationRate(
			Float.parseFloat(bufIn.readLine().trim()));

		System.out.println();
		
		for (int i=0; i<functions.length; i++)
		{
			// This is an index into functions and results, not a function identifier.
			currentFunc = i;
			System.out.println("Testing function: "
				+ getStringFor(functions[currentFunc]));
			bneval.setFunc(functions[currentFunc]);
			evaluate(runs);
		}
		System.out.println("done");
		
		System.out.println();
		for (int i=0; i<functions.length; i++)
		{
			System.out.print("Average Number Of Generations for Function "
				+ getStringFor(functions[i]));
			System.out.println(": "
				+ (results[i]/runs));
		}
	}
	
	private String getStringFor(int func)
	{
		switch (func)
		{
			case BoolNetEvaluater.FUNC_A:
				return "A";
			case BoolNetEvaluater.FUNC_NEGA:
				return "!A";
			case BoolNetEvaluater.FUNC_AND:
				return "AND";
			case BoolNetEvaluater.FUNC_NAND:
				return "NAND";
			case BoolNetEvaluater.FUNC_OR:
				return "OR";
			case BoolNetEvaluater.FUNC_NOR:
				return "NOR";
			case BoolNetEvaluater.FUNC_XOR:
				return "XOR";
			case BoolNetEvaluater.FUNC_AEQUI:
				return "AEQUI";
		}
		return "UNKNOWN";
	}
	
	public void newGeneration(Generation gen)
	{
		float best = gen.bestFitness();
		// This is called on the evolution's thread. Setting breakTestRun is the only way the
		// waiting loop in evaluate() moves on to the next run.
		if (best >= maxFit)
		{
			popMan.stopEvolution();
			// Adds index + 1, so a run that stops in the generation with index 0 still counts as
			// one generation.
			results[currentFunc] += gen.getIndex() + 1;
			breakTestRun = true;
		}
	}

	private void evaluate(int runs)
	{
		for (int i=0; i<runs; i++)
		{
			breakTestRun = false;
			// The evolution must not start until the manager reports that it is ready for the new
			// pool: the previous run's thread still replaces the pool with its evolved one.
			while(!popMan.readyForStart())
				try
				{
					Thread.sleep(10);	
				} catch(InterruptedException e)
				{
				}
			// Each run starts from a fresh random pool, so runs do not share earlier progress.
			popMan.setPool(bneval.createRandomPool(poolsize));
			popMan.startEvolution();
			
			//wait until the current evolution signals the breaking point
			while(!breakTestRun)
				try
				{
					Thread.sleep(100);	
				} catch(InterruptedException e)
				{
				}				
		}
	}	

	//the fitness optimum for a function
	private float optFit = 4.0f;

	//the fitness that ends a run, a fraction of optFit
	private float maxFit;
	
	//the poolsize
	private int poolsize;
	
	//the population manager
	private PopulationManager popMan;
	
	//the neural network gene evaluator
	private BoolNetEvaluater bneval;
	
	//the gene evolver
	private BinaryMutationOnePntCrossOver evolver;

	//the index of the current function being tested
	private int currentFunc;
	
	//signals a break because the optimum has been found; volatile, since the evolution thread
	//sets it and the waiting loop in evaluate() reads it
	private volatile boolean breakTestRun = false;

	//stores the results for each function
	private float[] results;	
	
}
