package eve.robotics.vision;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import nnet.NNet;

public class Simulator extends Frame implements Runnable {

	// trial modes:
	public static final int ERASERTRIAL = 1;
	public static final int LOCATERTRIAL = 2;
	public static final int MAXAREATRIAL = 3;
	private int trialmode = LOCATERTRIAL;

	Socket popmanSocket;
	InputStream popman_in;
	OutputStream popman_out;
	// received bytes that are not yet part of a whole message
	StringBuffer received = new StringBuffer();
	FileOutputStream logOutStream;

	Thread thread;
	boolean stoprequested;
	Image offscreen;

	Visor visor;
	int defaultHiddenNeurons = 0;
	int cellwidth = 3;
	int cellheight = 3;
	int minAct = 0;
	int maxAct = 1;
	// object position:
	int obj_x;
	int obj_y;
	// object edge length (objects are square):
	int obj_size = 49;
	int obj_radius = obj_size / 2;
	// object moving direction:
	int obj_dirx;
	int obj_diry;
	// 0 - flat, 1 - round hogged
	int objProfile = 1;
	// 0 - doesn't move, 1 - moves
	int moveObject = 0;
	// trial sequence	
	int places[];
	// trials (gets refreshed only when a new generation starts!).
	protected int simtrials = 16;
	int simtrialsInNextGen = simtrials;
	// simulation steps for scanning raster:
	int simsteps = 350;
	int simdelay = 0;
	// detect new generations:
	int lastGen = 0;
	// 0 - absolute positioning, 1 - relative positioning
	int positioning = 1;
	// repaint after every simstep:
	int repaint;
	// draw activation curves:
	int drawcurves = 1;
	// gui properties for receptive field
	int pixelsize = 1;
	int rastersize_x = 400;
	int rastersize_y = 400;
	float raster[][];
	// gui properties for plots
	int XOFF = 50;
	int YOFF = 30;

	// best seen individual's network so far:
	float best = 0;
	NNet bestNNet;

	// neuron activation curves
	List[] na;

	public Simulator() {
		// vision:
		visor = new Visor(3, 3, cellwidth, cellheight, defaultHiddenNeurons, 2);
		// create the input raster:
		raster = new float[rastersize_x][rastersize_y];
		// create data structures for Neuron Activations curves:
		na = new List[visor.neuronCount()];
		for (int i = 0; i < na.length; i++)
			na[i] = new ArrayList();
		// create log
		try {
			logOutStream = new FileOutputStream("./SIM_LOG.txt");
		} catch (FileNotFoundException fnfe) {
			System.out.println(
				"RemoteRobotEvaluater.constructor(): "
					+ fnfe.getMessage());
		}
		// create gui
		setVisible();
	}

	public void setVisible() {

		setTitle("ActiveVision Simulator");
		setSize(500, 1000);
		setLocation(20, 0);
		setBackground(Color.white);
		setForeground(Color.black);
		setLayout(null);
		setVisible(true);
	}

	/**
	* Starts the simulator in his own thread.
	* @param popmanSocket - socket to popman.
	*/
	public void start(Socket popmanSocket) throws IOException {
		// A second call while a thread exists is ignored. run() sets thread back to null when it
		// ends, so start can be called again.
		if (thread == null) {
			this.popmanSocket = popmanSocket;
			popman_in = popmanSocket.getInputStream();
			popman_out = popmanSocket.getOutputStream();
			received.setLength(0);
			stoprequested = false;
			thread = new Thread(this);
			thread.start();
		}
	}

	/**
	* Selects the trial mode to use with the simulator.
	*/
	public void setTrialMode(int mode) {
		trialmode = mode;
	}

	/**
	* Main method.
	*/
	public void run() {

		// prepare trials:
		places = makeLocationTrialSequence(simtrials);

		// wait for messages and proccess it:
		while (!stoprequested) {
			// stop() only sets a flag. A blocking read delays the check until the next data or
			// error arrives.
			String msg = readFromPopman();

			// handle message:
			// null means the population manager closed the connection: the simulation stops.
			if (msg == null) {
				stop();
				continue;
			}
			StringTokenizer st = new StringTokenizer(msg, " ");
			String msgName = st.nextToken().trim();
			if (msgName.equals("SendNetParameters")) {
				writeToPopman(
					"NetParameters 1 "
						+ visor.getNetparameters()
						+ "\n");
				// reset fittest:
				best = 0;
				lastGen = 0;
				log("Reset fittest!");

			} else if (msgName.equals("Individual")) {

				// The generation number is parsed as a float and truncated, so both "3" and "3.0"
				// are accepted.
				int genNo = (int) Float.parseFloat(st.nextToken().trim());
				// Every individual of one generation uses the same trial count and the same place
				// sequence, so their fitnesses are comparable.
				if (genNo > lastGen) {
					lastGen = genNo;
					// recreate trial sequence for the new generation:
					simtrials = simtrialsInNextGen;
					places = makeLocationTrialSequence(simtrials);
				}

				String indNo = st.nextToken().trim();

				// set up network
				visor.applyNNetValues(st);

				float fitness = runTrial();

				if (fitness > best) {
					best = fitness;
					// The network is copied, so later applyNNetValues calls do not overwrite the
					// best one.
					bestNNet = visor.getNNet().copy();
					log("New fittest: " + msg);
				}

				// send fitness:
				writeToPopman(
					"Fitness " + genNo + " " + indNo + " " + fitness + "\n");

			} else {
				System.out.println(
					"Simulator.run(): Unknown message received: " + msgName);
			}
		}

		thread = null;
		disconnect();
	}

	public boolean isRunning() {
		if (thread != null && !stoprequested) {
			return true;
		}
		return false;
	}

	/**
	 * Stops the simulator.
	 */
	public void stop() {
		stoprequested = true;
	}

	/**
	 * Rebuilds the Visor.
	 * @param chn Number of hidden Neurons in Visor's NNet.
	 */
	protected void setVisorChn(int chn) {
		// The neuron count changes with the hidden neuron count, so the activation curve lists are
		// rebuilt to match.
		visor.rebuildNNet(chn, 2);
		// create data structures for Neuron Activations curves:
		na = new List[visor.neuronCount()];
		for (int i = 0; i < na.length; i++)
			na[i] = new ArrayList();
	}

	/**
	 * Executes one trial for the current individual.
	 * @return Fitness for the current individual.
	 */
	private float runTrial() {
		float fitness = 0;

		// An unknown mode yields a fitness of 0.
		switch (trialmode) {
			case ERASERTRIAL :
				fitness = runEraserTrial();
				break;
			case MAXAREATRIAL :
				fitness = runMaxAreaTrial();
				break;
			case LOCATERTRIAL :
				fitness = runLocaterTrial();
		}

		return fitness;
	}

	/**
	 * Max-area trial: scores how large a connected area the visor paints. The painted cells at the
	 * visor centre are grouped into components (connected through left, right, up and down
	 * neighbours), and each step adds the size of the largest component so far.
	 */
	private float runMaxAreaTrial() {
		float fitness = 0;
		float max = rastersize_x * rastersize_y;
		
		// trials
		int trials;
		for (trials = 0; trials < simtrials; trials++) {

			clearRaster();

			// create data structures for pixels and components (coded as int > 0 in a pixel):------------------------------------
			Pixel[][] pixelRaster = new Pixel[rastersize_x][rastersize_y];
			for (int x = 0; x < rastersize_x; x++)
				for (int y = 0; y < rastersize_y; y++)
					pixelRaster[x][y] = new Pixel(x, y, 0);
			// component id containers:
			List[] colorsArr = new List[rastersize_x * rastersize_y / 2 + 1];
			for (int i = 0; i < colorsArr.length; i++)
				colorsArr[i] = new LinkedList();
			int currColor = 1; // component counter (0 is special - not marked)
			// Starts at 1 because the default branch leaves thissize at 0. A lone painted pixel
			// therefore still counts as an area of 1.
			int areaSize = 1;//save the size of the assumed largest component

			// reset trial data:
			// 1. reset Neuron Activations:
			resetNA();
			// randomly initialize NNet:
			visor.getNNet().randomlyInitActivations(minAct, maxAct);

			// put visor to start position:
			visor.setPosX(rastersize_x / 2);
			visor.setPosY(rastersize_y / 2);
			repaint();

			// run the visor on the raster---------------
			float trialfit = 0;
			int steps;
			for (steps = 0; steps < simsteps; steps++) {
						
				// calc fitness

				// get the color of real pixel below the mask at the current robot's position:
				int x = visor.getPosX();
				int y = visor.getPosY();
				// Only the single pixel under the visor centre is painted. The rest of the cell
				// window is left untouched.
				int colBeneath = (int) pixelRaster[x][y].c;
				// fill pixel under robot:
				if (colBeneath == 0) {
					raster[x][y] = 1;

					// look if there are cells beneath (!= 0) (or else set color and be done):
					// componentize: unite all neighboring similar colored pixels and set the same new color
					// to them.
					
					final int LEFT = 1;
					final int RIGHT = 2;
					final int UP = 3;
					final int DOWN = 4;
					int maxNeighSize = 0;
					int maxNeigh = 0;					
					int c_d = 0, c_u = 0, c_r = 0, c_l = 0;
					List down = null, up = null, right = null, left = null;
					// get the colors of the neighboring pixels:
					try{
						c_l = (int) pixelRaster[x - 1][y].c;
					}catch(ArrayIndexOutOfBoundsException e){}
					try{
						c_r = (int) pixelRaster[x + 1][y].c;
					}catch(ArrayIndexOutOfBoundsException e){}
					try{
						c_u = (int) pixelRaster[x][y - 1].c;
					}catch(ArrayIndexOutOfBoundsException e){}
					try{
						c_d = (int) pixelRaster[x][y + 1].c;
					}catch(ArrayIndexOutOfBoundsException e){}
	
					// The largest neighbouring component wins. Ties go to the earlier direction
					// (left, right, up, down), because the later checks use a strict >.
					if (c_l > 0) {
						left = colorsArr[c_l];
						maxNeigh = LEFT;
						maxNeighSize = left.size();
					}
					if (c_r > 0) {
						right = colorsArr[c_r];
						if (right.size() > maxNeighSize) {
							maxNeighSize = right.size();
							maxNeigh = RIGHT;
						}
					}
	
					if (c_u > 0) {
						up = colorsArr[c_u];
						if (up.size() > maxNeighSize) {
							maxNeighSize = up.size();
							maxNeigh = UP;
						}
					}
					if (c_d > 0) {
						down = colorsArr[c_d];
						if (down.size() > maxNeighSize) {
							maxNeighSize = down.size();
							maxNeigh = DOWN;
						}
					}
					
					// Stays 0 in the default branch, so a new single-pixel component never raises
					// areaSize above its start value of 1.
					int thissize = 0;
					switch (maxNeigh) {
						case LEFT :
							// if there are right/up/down neighbors of another color: 
							// add their pixels to left
							// and change their color to the color of the left neighbor
							if(right != null && c_r != c_l) left = mergePixelLists(left, right, c_l);
							if(up != null && c_u != c_l) left = mergePixelLists(left, up, c_l);
							if(down != null && c_d != c_l) left = mergePixelLists(left, down, c_l);
							// set color and add pixel to the new list of same color:
							pixelRaster[x][y].c = c_l;
							left.add(pixelRaster[x][y]);
							thissize=left.size();
							break;
						case RIGHT :
							if(left != null && c_l != c_r) right = mergePixelLists(right, left, c_r);
							if(up != null && c_u != c_r) right = mergePixelLists(right, up, c_r);
							if(down != null && c_d != c_r) right = mergePixelLists(right, down, c_r);
							// set color and add pixel to the new list of same color:
							pixelRaster[x][y].c = c_r;
							right.add(pixelRaster[x][y]);
							thissize=right.size();
							break;
						case UP :
							if(left != null && c_l != c_u) up = mergePixelLists(up, left, c_u);
							if(right != null && c_r != c_u) up = mergePixelLists(up, right, c_u);
							if(down != null && c_d != c_u) up = mergePixelLists(up, down, c_u);
							// set color and add pixel to the new list of same color:
							pixelRaster[x][y].c = c_u;
							up.add(pixelRaster[x][y]);
							thissize=up.size();
							break;
						case DOWN :
							if(left != null && c_l != c_d) down = mergePixelLists(down, left, c_d);
							if(right != null && c_r != c_d) down = mergePixelLists(down, right, c_d);
							if(up != null && c_u != c_d) down = mergePixelLists(down, up, c_d);
							// set color and add pixel to the new list of same color:
							pixelRaster[x][y].c = c_d;
							down.add(pixelRaster[x][y]);
							thissize=down.size();
							break;
						default :
							// no neighbor with color. set a new color for pixel
							pixelRaster[x][y].c = currColor;
							// add pixel to new list of same color:
							colorsArr[currColor].add(pixelRaster[x][y]);
							//set new color:
							currColor++;
							break;
					}//switch
					
					//trial fitness:
					if(thissize > areaSize){
						areaSize = thissize;
					}
					
				}//if
									
				// do a step:
				doSimstep();
				
				// Added on every step, even when no new pixel was painted, so an early large area
				// counts more. Example: an area of 80 pixels on a 400x400 raster adds 80/160000 =
				// 0.0005 per step.
				trialfit+=areaSize/max;

				// repaint?
				try {
					if (repaint == 1)
						repaint();
					Thread.sleep(simdelay);
				} catch (InterruptedException e) {
				}

			}

			// compute fitness:
			fitness += trialfit / steps;
		}

		fitness /= trials;

		// upscale fitness:
		return fitness * 100;
	}
	
	/**
	 * Relabels every pixel of smallList with big_col and moves it into bigList, then empties
	 * smallList so the old id keeps no pixels. The caller always passes the largest neighbouring
	 * list as bigList.
	 */
	private List mergePixelLists(List bigList, List smallList, int big_col) {
		Iterator it = smallList.iterator();
		while(it.hasNext()){
			Pixel p = (Pixel)it.next();
			p.c = big_col;
			bigList.add(p);
		}
		smallList.clear();
		return bigList;
	}

	/**
	 * Evaluates one trial runthrough for the currently loaded individual.
	 * @return fitness (average share of marked pixels per step, scaled by 100).
	 */
	private float runEraserTrial() {
		float fitness = 0;
		float max = rastersize_x * rastersize_y;
		// trials
		int trials;
		for (trials = 0; trials < simtrials; trials++) {
			// reset raster
			clearRaster();

			// reset trial data:
			// marked percentage of current trial
			float percentMarked = 0;
			// 1. reset Neuron Activations:
			resetNA();
			// randomly initialize NNet:
			visor.getNNet().randomlyInitActivations(minAct, maxAct);

			// put visor to start position:
			visor.setPosX(rastersize_x / 2);
			visor.setPosY(rastersize_y / 2);
			repaint();

			// run the visor on the raster---------------
			float trialfit = 0;
			int steps;
			for (steps = 0; steps < simsteps; steps++) {
				// Marking happens before the step, so the start position under the visor counts.
				// Only pixels that were 0 count as new. Example: a fresh 3x3 window adds 9/160000.
				percentMarked
					+= (float) markRasterBeneathVisor(1) / max;
				// do a step:
				doSimstep();
				trialfit += percentMarked;
				try {
					if (repaint == 1)
						repaint();

					Thread.sleep(simdelay);
				} catch (InterruptedException e) {
				}
			}
			fitness += trialfit / steps;

		}

		fitness /= trials;
		// upscale fitness:
		return fitness * 100;
	}

	private float percentageMarked() {
		float max = rastersize_x * rastersize_y;
		float marked = 0;
		for (int x = 0; x < rastersize_x; x++)
			for (int y = 0; y < rastersize_y; y++)
				try {
					marked += raster[x][y];
				} catch (ArrayIndexOutOfBoundsException e) {
				} // visor maybe on the border->noop
		return marked / max;
	}

	/**
	 * Marks the cw x ch window centred on the visor and returns how many of its pixels were 0
	 * before. Example: cw = 3 covers vx-1..vx+1. Pixels outside the raster are skipped.
	 */
	private int markRasterBeneathVisor(float grayvalue) {
		int newMarkedPix = 0;
		int ch = visor.cellheight();
		int cw = visor.cellwidth();
		int vx = visor.getPosX();
		int vy = visor.getPosY();

		for (int x = 0; x < cw; x++)
			for (int y = 0; y < ch; y++)
				try {
					// find number of newly marked pixels for fitness:
					if (raster[vx - cw / 2 + x][vy - ch / 2 + y] == 0)
						newMarkedPix++;
					// mark pixels again (also if already marked)
					raster[vx - cw / 2 + x][vy - ch / 2 + y] = grayvalue;
				} catch (ArrayIndexOutOfBoundsException e) {
				} // visor maybe on the border->noop
		return newMarkedPix;
	}

	/**
	 * Performs the transition to the next state.
	 */
	private void doSimstep() {
		// process the raster to get the network's output:
		float in[] = visor.getInputActivations(raster);
		float out[] = visor.process(raster);
			
		// log activations of every neuron
		float act[] = visor.getNNet().getActivations();
		// The first in.length logged entries are replaced by the input activations, so the top
		// curves show what the visor saw.
		for (int i = 0; i < in.length; i++)
			act[i] = in[i];
		addNAEntries(act);

		// determine the new visor position:
		int new_x, new_y;
		if (positioning == 0) {
			// absolute positioning:
			new_x =
				(int) (((rastersize_x - 1) / 2 - visor.width() / 2) * out[0]
					+ (rastersize_x - 1) / 2);
			new_y =
				(int) (((rastersize_y - 1) / 2 - visor.height() / 2) * out[1]
					+ (rastersize_y - 1) / 2);
		} else {
			// relative positioning, scaled by visor size
			int dx = (int) (visor.width() * out[0]);
			int dy = (int) (visor.height() * out[1]);

			new_x = visor.getPosX() + dx;
			new_y = visor.getPosY() + dy;
		}

		// reposition on raster if necessary:
		if (new_x - visor.width() / 2 < 0)
			new_x = visor.width() / 2;
		else if (new_x + visor.width() / 2 >= rastersize_x)
			new_x = rastersize_x - visor.width() / 2 - 1;
		if (new_y - visor.height() / 2 < 0)
			new_y = visor.height() / 2;
		else if (new_y + visor.height() / 2 >= rastersize_y)
			new_y = rastersize_y - visor.height() / 2 - 1;
		visor.setPosX(new_x);
		visor.setPosY(new_y);						
	}

	/**
	 * Executes a locater trial.
	 * In locater trials, an object gets placed on the raster and is possibly
	 * moved during the trial on the raster.
	 * After every simulation step, the distance of the visor to the actual 
	 * object position is evaluated as a part of the fitness.
	 * @return Fitness for the current trial.
	 */
	private float runLocaterTrial() {
		float fitness = 0;
		float fail;
		// The raster diagonal (about 565.7 for 400x400) normalises the distance, so each step
		// scores between 0 and 1.
		float maxdist =
			(float) Math.sqrt(
				rastersize_x * rastersize_x + rastersize_y * rastersize_y);

		// trials
		int trials;
		for (trials = 0; trials < simtrials; trials++) {
			// reset trial data:
			// 1. reset Neuron Activations:
			resetNA();
			// randomly initialize NNet:
			visor.getNNet().randomlyInitActivations(minAct, maxAct);

			// put Visor to start position:
			visor.setPosX(rastersize_x / 2);
			visor.setPosY(rastersize_y / 2);
			// put object on start position:
			int[] pos = getObjectPosition(places[trials]);
			putObjectOnRaster(pos[0], pos[1]);
			repaint();

			// run the visor on the raster---------------
			float trialfit = 0;
			int steps;
			for (steps = 0; steps < simsteps; steps++) {
				// possibly move the object:
				if (moveObject == 1)
					randomlyMoveObjectOnRaster();

				// do a step:
				doSimstep();

				// calc fitness
				int fail_x = visor.getPosX() - obj_x;
				int fail_y = visor.getPosY() - obj_y;

				fail = (float)(Math.sqrt(fail_x * fail_x + fail_y * fail_y)/maxdist);

				// result max for this is 1 - if the visor is on the object center
				trialfit += (1 - fail);

				try {
					if (repaint == 1)
						repaint();
					Thread.sleep(simdelay);
				} catch (InterruptedException e) {
				}
			}
			fitness += trialfit / steps;

			// clean up screen:
			clearRaster();
		}

		fitness /= trials;
		// upscale fitness:
		return fitness * 100;
	}

	/**
	 * Creates a randomly sorted array with values ranging from 0 to maxPlace - 1.
	 * @param length Length of the sequence.
	 * @return Shuffled sequence of place numbers.
	 */
	private int[] makeLocationTrialSequence(int length) {
		int places[] = new int[length];
		final int maxPlace = 8;
		// Each place appears equally often when length is a multiple of 8. Example: 16 trials
		// place the object twice at each of the 8 places.
		for (int i = 0; i < length; i++)
			places[i] = i % maxPlace;

		// swap length random pairs (places[a],places[b])
		int a, b, tmp;
		// Swaps length random pairs, and a may equal b. The multiset of places stays the same;
		// only the order is shuffled.
		for (int i = 0; i < length; i++) {
			a = (int) (Math.random() * length);
			b = (int) (Math.random() * length);
			tmp = places[a];
			places[a] = places[b];
			places[b] = tmp;
		}

		return places;
	}

	/**
	 * Determines the coordinates on the raster for a certain place
	 * where the object should be placed.
	 * Sets obj_x/y and returns them in an array.
	 * @param placeNo Number of the place, e.g. 1 or 6.
	 * @return Array with object x- and y-coordinates.
	 */
	private int[] getObjectPosition(int placeNo) {
		// The eight places are the quarter-raster grid points around the centre, with the centre
		// itself left out. The visor starts at the centre. Example for 400: x and y each from
		// {100, 200, 300}, except (200, 200). Any other placeNo leaves obj_x/obj_y unchanged.
		switch (placeNo) {
			case 0 :
				obj_x = (rastersize_x / 2) - (rastersize_x / 4);
				obj_y = (rastersize_y / 2) - (rastersize_y / 4);
				break;
			case 1 :
				obj_x = (rastersize_x / 2) - 0;
				obj_y = (rastersize_y / 2) - (rastersize_y / 4);
				break;
			case 2 :
				obj_x = (rastersize_x / 2) + (rastersize_x / 4);
				obj_y = (rastersize_y / 2) - (rastersize_y / 4);
				break;
			case 3 :
				obj_x = (rastersize_x / 2) - (rastersize_x / 4);
				obj_y = (rastersize_y / 2) - 0;
				break;
			case 4 :
				obj_x = (rastersize_x / 2) + (rastersize_x / 4);
				obj_y = (rastersize_y / 2) - 0;
				break;
			case 5 :
				obj_x = (rastersize_x / 2) - (rastersize_x / 4);
				obj_y = (rastersize_y / 2) + (rastersize_y / 4);
				break;
			case 6 :
				obj_x = (rastersize_x / 2) - 0;
				obj_y = (rastersize_y / 2) + (rastersize_y / 4);
				break;
			case 7 :
				obj_x = (rastersize_x / 2) + (rastersize_x / 4);
				obj_y = (rastersize_y / 2) + (rastersize_y / 4);
				break;
		}
		int[] pos = new int[2];
		pos[0] = obj_x;
		pos[1] = obj_y;
		return pos;
	}

	// neuron activation curves
	public synchronized void resetNA() {
		// na must be rebuilt whenever the network's neuron count changes. addNAEntries reads act
		// by na.length.
		for (int i = 0; i < na.length; i++)
			na[i].clear();
	}
	public synchronized void addNAEntries(float[] act) {
		for (int i = 0; i < na.length; i++)
			na[i].add(new Float(act[i]));
	}

	/**
	 * Loads the best Individual seen so far and runs one test run with it.
	 */
	private void testBest() {
		if (bestNNet == null)
			System.out.println("No best Individual so far!");
		else {
			// The visor runs on a copy, so later individuals leave the stored net as it is. A
			// fresh trial sequence is made because places may be shorter than the current simtrials.
			visor.setNNet(bestNNet.copy());
			places = makeLocationTrialSequence(simtrials);
			System.out.println(
				"Best Individual's fitness = " + runTrial());
		}
	}

	public void setSimdelay(int ms) {
		simdelay = ms;
	}
	public void setSimsteps(int steps) {
		simsteps = steps;
	}
	public void setObjectSize(int size) {
		obj_size = size;
		obj_radius = obj_size / 2;
	}
	public void setCellsize(int width, int height) {
		cellwidth = width;
		cellheight = height;
		visor.resize(width, height);
	}

	/* ALL SIMULATION COMPONENTS AND PRESENTATION */

	private void randomlyMoveObjectOnRaster() {
		double f = Math.random();
		// While the object is moving, it keeps its direction with probability 0.8. Otherwise dx
		// and dy are each picked from -2, 0 and 2 with about one third each. A pick of (0, 0)
		// forces a new pick on the next step.
		if (f < 0.8F && (obj_dirx != 0 || obj_diry != 0)) {
			// keep object direction
			moveObjectOnRaster(obj_dirx, obj_diry);
		} else {
			// change direction		
			int dx = 0;
			int dy = 0;
			f = Math.random();
			if (f < 0.333F)
				dx = -2;
			else if (f > 0.666F)
				dx = 2;
			f = Math.random();
			if (f < 0.333F)
				dy = -2;
			else if (f > 0.666F)
				dy = 2;
			moveObjectOnRaster(dx, dy);
			obj_dirx = dx;
			obj_diry = dy;
		}
	}
	private void moveObjectOnRaster(int dx, int dy) {
		// The whole raster is wiped, so anything marked on it besides the object is lost. Each
		// axis moves only if the object would stay fully inside. Example: object size 49 (radius
		// 24) keeps obj_x in 24..375 on a 400 raster.
		clearRaster();
		int new_x = obj_x + dx;
		int new_y = obj_y + dy;
		if (new_x - obj_radius >= 0 && new_x + obj_radius < rastersize_x)
			obj_x = new_x;
		if (new_y - obj_radius >= 0 && new_y + obj_radius < rastersize_y)
			obj_y = new_y;
		putObjectOnRaster(obj_x, obj_y);
	}
	private void clearRaster() {
		raster = new float[rastersize_x][rastersize_y];
	}

	/**
	 * Puts the object on the current raster.
	 * Uses objProfile: 0 - flat, 1 - hogged
	 */
	private void putObjectOnRaster(int pos_x, int pos_y) {
		obj_x = pos_x;
		obj_y = pos_y;

		if (objProfile == 1) { // hogged
			// A cell's value falls from 1 at the centre to 0 at the corners. Example: radius 24
			// gives a maxdist of about 33.94, and the corner (0, 0) gets 1 - 33.94/33.94 = 0.
			float maxdist =
				(float) Math.sqrt(
					2 * obj_radius * obj_radius); // distance from center to corner
			for (int i = 0; i < obj_size; i++) {
				for (int j = 0; j < obj_size; j++) {
					// calculate euclidean distance to middle:
					float dist =
						(float)(
							Math.sqrt(
								(obj_radius - i) * (obj_radius - i)
									+ (obj_radius - j) * (obj_radius - j)) /maxdist);
					// put a gradual representation of distance
					// from the object center on raster:
					try {
						raster[obj_x - obj_radius + i][obj_y - obj_radius + j] =
							1 - dist;
					} catch (ArrayIndexOutOfBoundsException e) {
					}
				}
			}
		} else { // flat
			for (int i = 0; i < obj_size; i++)
				for (int j = 0; j < obj_size; j++) {
					try {
						raster[obj_x - obj_radius + i][obj_y - obj_radius + j]
							= 1;
					} catch (ArrayIndexOutOfBoundsException e) {
					}
				}
		}
	}

	// Synchronized with resetNA and addNAEntries, which change the curves from the simulation thread.
	public synchronized void paint(Graphics g) {

		// draw the raster:
		g.setColor(Color.black);
		g.drawRect(
			XOFF,
			YOFF,
			rastersize_x * pixelsize,
			rastersize_y * pixelsize);
		for (int x = 0; x < rastersize_x; x++) {
			for (int y = 0; y < rastersize_y; y++) {
				// Darker grey means a higher raster value: 1 is drawn black, and 0 is skipped,
				// leaving the background white.
				if (raster[x][y] > 0) {
					g.setColor(
						new Color(
							255 - (int) (raster[x][y] * 255),
							255 - (int) (raster[x][y] * 255),
							255 - (int) (raster[x][y] * 255)));
					g.fillRect(
						XOFF + x * pixelsize,
						YOFF + y * pixelsize,
						pixelsize,
						pixelsize);
				}
			}
		}

		// draw visor position
		g.setColor(Color.red);
		g.drawRect(
			XOFF + (visor.getPosX() - visor.width() / 2) * pixelsize,
			YOFF + (visor.getPosY() - visor.height() / 2) * pixelsize,
			visor.width() * pixelsize,
			visor.height() * pixelsize);

		if (drawcurves == 0)
			return;

		int length = 400;
		int height = 30;
		int OFFX = 50;
		int OFFY = 185;
		// draw curves for network activity, one box per neuron
		float steplen = (float) length /(float)simsteps;
		for (int i = 0; i < na.length; i++) {
			// Each neuron gets a box 30 pixels high, with 5 pixels between boxes. An activation of
			// a is drawn at 15 - 15a inside the box, so 1 is at the top, 0 on the midline and -1
			// at the bottom.
			int MIDY = OFFY + i * height + (height / 2) + i * 5;
			g.setColor(Color.black);
			g.drawRect(OFFX, OFFY + i * height + i * 5, length, height);
			g.drawLine(OFFX, MIDY, OFFX + length, MIDY);
			g.setColor(Color.red);
			for (int j = 0; j < na[i].size(); j++) {
				// paint curve:
				Float a = (Float) na[i].get(j);
				int h = (int) (-(height / 2.0f) * a.floatValue() + height / 2.0f);
				g.fillOval(
					OFFX + (int) (j * steplen),
					OFFY + i * height + h + i * 5,
					2,
					2);
				if (na[i].size() > 1 && j > 0) {
					Float prea = (Float) na[i].get(j - 1);
					int preh =
						(int) (-(height / 2.0f) * prea.floatValue()
								  + height / 2.0f);
					g.drawLine(
						OFFX + (int) ((j - 1) * steplen),
						OFFY + i * height + preh + i * 5,
						OFFX + (int) (j * steplen),
						OFFY + i * height + h + i * 5);
				}
			}
		}

	}

	/**
	 * Paints into an offscreen image first and copies it in one go, avoiding the flicker of AWT's
	 * default clear-then-paint. The image is created once, so it keeps the frame size from the
	 * first update.
	 */
	public void update(Graphics g) {
		// double buffering:
		if (offscreen == null) {
			offscreen = createImage(getSize().width, getSize().height);
		}
		Graphics dbGraphics = offscreen.getGraphics();
		dbGraphics.setColor(getBackground());
		dbGraphics.fillRect(0, 0, getSize().width, getSize().height);
		dbGraphics.setColor(getForeground());
		paint(dbGraphics);
		dbGraphics.dispose();
		g.drawImage(offscreen, 0, 0, this);
	}

	// I/O utility methods
	// Returns one whole message, ended by '\n'. A read may bring part of one or several; what
	// follows the message waits in received for the next call.
	protected String readFromPopman() {
		String msg = null;
		byte[] buffer = new byte[4096];
		int num = 0;
		while (received.indexOf("\n") < 0 && num >= 0) {
			num = readFromPopman(buffer);
			if (num >= 0) {
				received.append(new String(buffer, 0, num));
			}
		}
		int end = received.indexOf("\n");
		if (end >= 0) {
			msg = received.substring(0, end + 1);
			received.delete(0, end + 1);
		}
		return msg;
	}
	private int readFromPopman(byte[] buffer) {
		int num = -1;
		if (popman_in != null) {
			try {
				num = popman_in.read(buffer);
			} catch (IOException ioe) {
				System.out.println(
					"Simulator.readFromPopman(): " + ioe.getMessage());
				System.out.println("Stopping simulation!");
				stop();
			}
		}

		return num;
	}
	protected void writeToPopman(String s) {
		try {
			if (popman_out != null)
				popman_out.write(s.getBytes(), 0, s.length());
		} catch (IOException ioe) {
			System.out.println(
				"Simulator.writeToPopman(): " + ioe.getMessage());
		}
	}
	protected void disconnect() {
		try {
			popman_in.close();
			popman_out.close();
			popmanSocket.close();
			System.out.println("Simulator.disconnect(): ok");
		} catch (IOException ioe) {
			System.out.println("Simulator.disconnect(): " + ioe.getMessage());
		}
	}
	private void log(String msg) {
		if (logOutStream != null) {
			try {
				logOutStream.write(((msg) + "\n").getBytes());
			} catch (IOException ioe) {
				System.out.println("Simulator.log(): " + ioe.getMessage());
			}
		}
	}

	//main
	public static void main(String args[]) throws IOException {

		if (args.length < 1) {
			System.out.println("Usage: java Simulator <ListenPort>");
			System.exit(0);
		}

		// read parameters from command line:	
		int serverPort;
		serverPort = Integer.parseInt(args[0]);
		System.out.println("Creating server socket at port = " + serverPort);

		// create Simulator: 
		Simulator sim = new Simulator();

		// set parameters from file sim.properties:
		Properties props = new Properties();

		// Every listed key must be present. A missing key makes Integer.parseInt throw a
		// NumberFormatException, which ends main.
		InputStream instream = new FileInputStream("./sim.properties");

		props.load(instream);
		instream.close();
		sim.simtrials = Integer.parseInt(props.getProperty("trials"));
		sim.simtrialsInNextGen = sim.simtrials;
		sim.setSimsteps(Integer.parseInt(props.getProperty("steps")));
		sim.setSimdelay(Integer.parseInt(props.getProperty("delay")));
		sim.setCellsize(
			Integer.parseInt(props.getProperty("cellsize")),
			Integer.parseInt(props.getProperty("cellsize")));
		// Called after setCellsize, so the rebuilt network uses the new cell size.
		sim.setVisorChn(Integer.parseInt(props.getProperty("chn")));
		sim.setObjectSize(Integer.parseInt(props.getProperty("objSize")));
		sim.moveObject = Integer.parseInt(props.getProperty("moveObj"));
		sim.objProfile = Integer.parseInt(props.getProperty("objProfile"));
		sim.positioning = Integer.parseInt(props.getProperty("positioning"));
		sim.drawcurves = Integer.parseInt(props.getProperty("drawCurves"));
		sim.repaint = Integer.parseInt(props.getProperty("repaint"));

		// react on user input:
		BufferedReader bufIn = new BufferedReader(new InputStreamReader(System.in));
		while(true){
			
			String cmd;
			System.out.print("\nyour command? (? for help) ");
			cmd = bufIn.readLine();

			if(cmd.equalsIgnoreCase("?")||cmd.equalsIgnoreCase("H")||cmd.equalsIgnoreCase("Help")){
				System.out.println("\n ? - this text");
				System.out.println(" stop - stop simulator");
				System.out.println(" start - start simulator");
				System.out.println(" exit - exit simulator");
				System.out.println(" best - test fittest individual");
				System.out.println(" load - load an individual from file");				
				System.out.println(" edit - edit simulation parameters");
			}else if(cmd.equalsIgnoreCase("exit")){
				sim.stop();
				System.exit(0);
			}else if(cmd.equalsIgnoreCase("start")){
				// create socket to popman:
				ServerSocket listenSocket = new ServerSocket(serverPort);
				
				System.out.print("Waiting for population manager... ");
				Socket popmanSocket = listenSocket.accept();
				// closed, so that a later start can listen on the port again
				listenSocket.close();
				System.out.println("ok");

				// start the simulator:
				sim.start(popmanSocket);
				
				System.out.println("Simulator: start invoked!");
			}else if(cmd.equalsIgnoreCase("stop")){
				
				sim.stop();
				System.out.println("Simulator: stop invoked!");
			}else if(cmd.equalsIgnoreCase("b")||cmd.equalsIgnoreCase("best")){
				
				// Refused while running, because the simulator thread uses the same visor, raster
				// and curves.
				if(sim.isRunning())System.out.println("Cannot test while simulation is running!");
				else sim.testBest();	
			}else if(cmd.equalsIgnoreCase("e")||cmd.equalsIgnoreCase("edit")){
				System.out.println();
				System.out.println(
					" Current Settings:");
				System.out.println(
					"  1. Trials = "
						+ sim.simtrials);
				System.out.println(
					"  2. Simulation steps = "
						+ sim.simsteps);
				System.out.println(
					"  3. Simulation delay = "
						+ sim.simdelay);
				System.out.println(
					"  4. Cell width/height = "
						+ sim.cellwidth);
				System.out.println(
					"  5. Hidden neurons = "
						+ sim.visor.countHiddenNeurons());
				System.out.println(
					"  6. Object size = "
						+ sim.obj_size);
				System.out.println(
					"  7. Object profile: "
						+ sim.objProfile
						+ " (0 - flat, 1 - hogged)");
				System.out.println(
					"  8. Move Object: "
						+ sim.moveObject
						+ " (0 - off, 1 - on)");
				System.out.println(
					"  9. Positioning: "
						+ sim.positioning
						+ " (0 - absolute, 1 - relative)");
				System.out.println(
					" 10. Draw Curves: "
						+ sim.drawcurves
						+ " (0 - off, 1 - on)");
				System.out.println(
					" 11. Repaint: "
						+ sim.repaint
						+ " (0 - off, 1 - on)");

				System.out.println("edit? ");
				String in=bufIn.readLine();
				if(in.equals(""))
					continue;
				try{
					int index=Integer.parseInt(in);
					System.out.println("value? ");
					int val=Integer.parseInt(bufIn.readLine());
									 
					switch (index) {
						case 1 :
							// Takes effect only when the next generation starts, keeping places
							// and simtrials in step for the running one.
							sim.simtrialsInNextGen = val;
							break;
						case 2 :
							sim.setSimsteps(val);
							break;
						case 3 :
							sim.setSimdelay(val);
							break;
						case 4 :
							sim.setCellsize(val, val);
							break;
						case 5 :
							// Refused while running, because rebuilding replaces the network and
							// curve lists that the simulator thread is using.
							if(sim.isRunning())System.out.println("Cannot set value while simulation is running!");
							else sim.setVisorChn(val);
							break;
						case 6 :
							sim.setObjectSize(val);
							break;
						case 7 :
							sim.objProfile = val;
							break;
						case 8 :
							sim.moveObject = val;
							break;
						case 9 :
							sim.positioning = val;
							break;
						case 10 :
							sim.drawcurves = val;
							break;
						case 11 :
							sim.repaint = val;
							break;
					}
				}catch(NumberFormatException nfe){
					System.out.println("Invalid input! First select the parameter number you want to edit and press enter, secondly enter a new value.");
					System.out.println("Press Enter to leave parameters untouched.");
				}
			}else if(cmd.equalsIgnoreCase("l")||cmd.equalsIgnoreCase("load")){
				// Refused while running, like best.
				if(sim.isRunning()){
					System.out.println("Cannot load while simulation is running!");
					continue;
				}
				System.out.print("\nfilename? ");
				String fn = bufIn.readLine();
				try{
				  
					BufferedReader in = new BufferedReader(new FileReader(fn));
					String ind;
					ind = in.readLine();
					int counter = 0;
					while( ind != null ){
					  System.out.print("\n" + (++counter) + ". " + ind);
					  ind = in.readLine();
					}
					in.close();
					System.out.print("\nselect ind:");
					int no=Integer.parseInt(bufIn.readLine());
					System.out.print("\nnumber of hidden neurons for this ind:");
					int chn=Integer.parseInt(bufIn.readLine());					
					
					in = new BufferedReader(new FileReader(fn));
					// The file is reopened and read up to line no. The first three tokens of that
					// line are skipped; the rest are passed on as network values.
					for(int i = 0; i<no-1;i++){
						in.readLine();		
					}
					StringTokenizer st = new StringTokenizer(in.readLine()," ");
					st.nextToken();//typ
					st.nextToken();//individual
					st.nextToken();//positio in list


					sim.setVisorChn(chn);
					sim.visor.applyNNetValues(st);
					
					do{
						// run a locater trial & show fitness:
						sim.places = sim.makeLocationTrialSequence(sim.simtrials);
						// Always runs a locater trial, whatever trial mode is set.
						float fit = sim.runLocaterTrial();
						System.out.print("\nfitness:" + fit);
						System.out.print("\nAnother run?(y/n)");
						ind = bufIn.readLine();
					}while(ind.equals("y"));
					
									  
					in.close();
				} catch(FileNotFoundException fne) {
					System.out.println("File not found!");
				}
				
			}else{
				System.out.println("Unknown command!");
			}
			
		}
	}

}
