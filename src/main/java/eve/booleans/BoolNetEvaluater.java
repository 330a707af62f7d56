package eve.booleans;

import eve.ga.Gene;
import eve.ga.GeneEvaluater;
import eve.ga.Generation;
import eve.ga.PopulationListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import nnet.NNet;

/**	This class is an implementation of GeneEvaluater and PopulationListener.
	It is connected to a neural network that can perform evaluations on
	certain boolean functions. It creates random pools for an evolver and
	provides methods to evaluate these pools (in this case, calculate
	the fitness to a certain boolean function).
	<br>
	<br>
	Interface PopulationListener is needed to write the best gene and its fitness
	of every generation to a file.
*/
public class BoolNetEvaluater implements GeneEvaluater, PopulationListener
{

	/**
	 * Neurons 1 and 2 are the inputs. Neurons 0 and 3 feed the hidden neurons 4 and 5, and 6 is
	 * the output.
	 */
	public BoolNetEvaluater()
	{
		//create a net with 7 neurons
		nnet = new NNet(7);
		
		//connect net
		nnet.connect(0, 4, 1.0f);
		nnet.connect(1, 4, 1.0f);
		nnet.connect(2, 4, 1.0f);

		nnet.connect(1, 5, 1.0f);
		nnet.connect(2, 5, 1.0f);
		nnet.connect(3, 5, 1.0f);

		nnet.connect(4, 6, 1.0f);
		nnet.connect(5, 6, 1.0f);
	
		fitTable = new Hashtable();
		
		try
		{
			//empty the best values file
			FileOutputStream outStream =
				new FileOutputStream(BESTFILE, false);
			// Truncates best.txt once per evaluator. newGeneration() then appends one line per
			// generation.
			outStream.close();			
		} catch(IOException ioe)
		{
			ioe.printStackTrace();
		}
	}
	
	/**	Invoked, when a new generation has started.
		Needed to record the best gene of a generation
		and its fitness.
	*/
	public void newGeneration(Generation gen)
	{
		Gene best = gen.best();
		float[] weights = decode(best);
		if (weights != null)
		{
			try
			{
				FileOutputStream outStream =
					new FileOutputStream(BESTFILE, true);
				StringBuffer sb = new StringBuffer();
				sb.append("Generation:" + gen.getIndex());
			
				sb.append(", Best Gene:" + best.getId());
			
				sb.append(", Fitness:" + gen.getFitnessOf(best.getId()));
			
				sb.append(", Weights:");
				for (int i=0; i<weights.length; i++)
				{
					sb.append(" ");
					sb.append(weights[i]);
				}
				sb.append("\n");
				outStream.write(sb.toString().getBytes());
				outStream.close();
				
			} catch(IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
	}
		

	public void init()
	{
		//empty the fitness table
		fitTable.clear();
	}
	
	/**
		Evaluates a gene.
		The gene is converted to weights for the neural net
		and then a boolean function is tested.
	*/
	public void evaluate(Gene g)
	{
		float[] weights = decode(g);
		
		//check to see if the gene could be converted
		if (weights != null)
		{
			//set the weights in the net
			nnet.activate(0, weights[0]);
			nnet.activate(3, weights[1]);
			
			nnet.setWeight(1, 4, weights[2]);
			nnet.setWeight(1, 5, weights[3]);
			nnet.setWeight(2, 4, weights[4]);
			nnet.setWeight(2, 5, weights[5]);
						
			nnet.setWeight(4, 6, weights[6]);
			nnet.setWeight(5, 6, weights[7]);
		
			//calculate the fitness of the current weight configuration
			//and store it in the Fitness Table
			float fitness = evaluateNet();
			// Results are keyed by gene id, so genes in one pool need distinct ids.
			fitTable.put(new Integer(g.getId()), new Float(fitness));
		} else
			System.out.println("Could not convert gene to weights!");
	}
	
	public void generationComplete()
	{
		//empty
	}
	
	/**
		Returns the fitness value of a gene that has
		been evaluated with evaluate() before.
	*/
	public Float getFitness(Gene g)
	{
		// Removes the entry, so each fitness can be read only once. A second call, or a call for
		// an unevaluated gene, returns null.
		return (Float)fitTable.remove(new Integer(g.getId()));
	}
	
	/**
		Set the boolean function, that
		the net will be tested for.
	*/
	public void setFunc(int f)
	{
		func = f;
	}
	
	/**
		Creates a random pool with size genes of randomly
		created genes.
		@return a pool with random genes.
	*/
	public Gene[] createRandomPool(int size)
	{
		Gene[] genes = new Gene[size];
		for (int i=0; i<size; i++)
			genes[i] = createRandomGene(i);
		return genes;
	}
	
	/**
		Create a random gene with a specified id.
		@return a randomly created gene with the id geneId.
	*/
	public Gene createRandomGene(int geneId)
	{
		//one bit string of bitsPerWeight bits for each of the 8 weights
		float[] seq = new float[8*bitsPerWeight];
		for (int i=0; i<seq.length; i++)
			if (Math.random() > 0.5)
				seq[i] = 1.0f;
			else
				seq[i] = 0.0f;
		return new Gene(geneId, seq);
	}
	
	/**
	 * The order matters: inputs are set first, then hidden neurons 4 and 5 are stepped to 0 or 1
	 * (a sum of 0 gives 0). The output of neuron 6 stays an unthresholded sum, so fitness is
	 * graded.
	 */
	private float netOutput(int in1, int in2)
	{
		nnet.activate(1, in1);
		nnet.activate(2, in2);
		
		float a4 = nnet.getInputActivation(4);
		if (a4 <= 0.0f)
			nnet.activate(4, 0.0f);
		else
			nnet.activate(4, 1.0f);
		
		float a5 = nnet.getInputActivation(5);
		if (a5 <= 0.0f)
			nnet.activate(5, 0.0f);
		else
			nnet.activate(5, 1.0f);
		
		return nnet.getInputActivation(6);
	}
	
	//evaluate the net and calculate the fitness
	//according to the current boolean function
	private float evaluateNet()
	{
		// The four input pairs in the order (A,B) = 00, 01, 10, 11. An unknown func leaves the
		// fitness at 0.
		float fitness = 0.0f;
		float out0 = netOutput(0,0);
		float out1 = netOutput(0,1);
		float out2 = netOutput(1,0);
		float out3 = netOutput(1,1);
		
		switch (func)
		{
		case FUNC_A:
			fitness += fit(0,out0);
			fitness += fit(0,out1);
			fitness += fit(1,out2);
			fitness += fit(1,out3);
			break;
		case FUNC_NEGA:
			fitness += fit(1,out0);
			fitness += fit(1,out1);
			fitness += fit(0,out2);
			fitness += fit(0,out3);
			break;
		case FUNC_AND:
			fitness += fit(0,out0);
			fitness += fit(0,out1);
			fitness += fit(0,out2);
			fitness += fit(1,out3);
			break;
		case FUNC_NAND:
			fitness += fit(1,out0);
			fitness += fit(1,out1);
			fitness += fit(1,out2);
			fitness += fit(0,out3);
			break;
		case FUNC_OR:
			fitness += fit(0,out0);
			fitness += fit(1,out1);
			fitness += fit(1,out2);
			fitness += fit(1,out3);
			break;
		case FUNC_NOR:
			fitness += fit(1,out0);
			fitness += fit(0,out1);
			fitness += fit(0,out2);
			fitness += fit(0,out3);
			break;
		case FUNC_XOR:
			fitness += fit(0,out0);
			fitness += fit(1,out1);
			fitness += fit(1,out2);
			fitness += fit(0,out3);
			break;
		case FUNC_AEQUI:
			fitness += fit(1,out0);
			fitness += fit(0,out1);
			fitness += fit(0,out2);
			fitness += fit(1,out3);
			break;
		}
		return fitness;
	}
	
	/**	Calculates the fitness between two float values
	*/
	private float fit(float a, float b)
	{
		// 1 for an exact match. For example, target 1 and output 0.5 give 1/1.5 ≈ 0.667.
		float dist = Math.abs(a-b);
		return (1/(1+dist));
	}
	
	//decode the bitstring of gene g to 8 weight values.
	private float[] decode(Gene g)
	{
		if (g.length() != bitsPerWeight * 8)
		{
			System.out.println("BoolNetEvaluater.decode():"
				+" genelength does not match the net!"
				+" gene id is " + g.getId());
			return null;
		}
		
		//create one string of the gene, doesn't matter if 0.0 or 1.0 it becomes 0 and 1
		List charList = new LinkedList();
		// Bits are consumed in order: the first bitsPerWeight bits form weights[0], and so on.
		StringBuffer sb = new StringBuffer(g.toIntegerString());
		for (int i=0; i<sb.length(); i++)
			charList.add(new Character(sb.charAt(i)));
		
		Iterator it = charList.iterator();
		float[] arr = new float[8];
		
		//convert the bit string weights to float values
		float dw = (maxW-minW)/(float)Math.pow(2,bitsPerWeight);
		for (int i=0; i<8; i++)
		{
			String weight = "";
			for (int j=0; j<bitsPerWeight; j++)
			{
				Character c = (Character)it.next();
				weight = weight + c.charValue();
			}
			// The bit string is read most significant bit first. A 32-bit string with a leading 1
			// overflows int and makes parseInt throw.
			arr[i] = minW + Integer.parseInt(weight, 2)*dw;
		}
		return arr;
	}
	
	/*
		constants
	*/
	//where the best gene and it's fitness is recorded every generation
	public final String BESTFILE = "best.txt";
	public final int WEIGHTCOUNT = 6;
	//the boolean function identifiers
	public static final int FUNC_A = 1;		//equal to the first input
	public static final int FUNC_NEGA = 2;	//equal to the negations of the first bit
	public static final int FUNC_AND = 3;	//and
	public static final int FUNC_NAND = 4;	//not-and
	public static final int FUNC_OR = 5;	//or
	public static final int FUNC_NOR = 6;	//not-or
	public static final int FUNC_XOR = 7;	//exclusive or
	public static final int FUNC_AEQUI = 8;	//equivalence
	
	
	/*
		Member variables
	*/
	protected int bitsPerWeight = 8;
	protected float minW = -1.0f;
	protected float maxW = 1.0f;	
	//the boolean function the net is tested for
	private int func = FUNC_A;
	//fitness table, contains the fitness values that were computed earlier
	private Hashtable fitTable;
	//the object of the neural network
	private NNet nnet;
	//a bias for each output neuron
	private float bias0 = 0.0f;
	private float bias1 = 0.0f;
	
}
