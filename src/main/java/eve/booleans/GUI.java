/*
 * An AWT window for evolving a network that computes a chosen Boolean function: the user sets
 * parameters, starts and stops the run, and watches fitness curves. Start Evolution copies the
 * text fields into the evaluator, the evolver and the population manager, seeds a random pool and
 * starts the run. As a registered PopulationListener, the window gets newGeneration for each
 * generation; that call appends to the history and three fitness lists and then repaints. update
 * double-buffers paint through an offscreen image. Static helpers write and read pools as text
 * files with one gene per line, and main wires the parts together.
 */
package eve.booleans;

import eve.ga.BinaryMutationOnePntCrossOver;
import eve.ga.Gene;
import eve.ga.Generation;
import eve.ga.PopulationListener;
import eve.ga.PopulationManager;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GUI
    extends Frame
    implements PopulationListener, ActionListener, WindowListener, ItemListener {


    /**
     * Joined to the file name by plain string concatenation, so the trailing slash is needed. The
     * path is relative to the working directory and the field is not final.
     */
    public String POPULATION_DIRECTORY = "./pops/";

    /**
     * These defaults are only the initial text of the input fields; the values actually used are
     * parsed from the fields when evolution starts.
     */
    public final int DEFAULTPOOLSIZE = 50;
    public final int DEFAULTMAXGEN = 20;
    public final int DEFAULTBITCOUNT = 8;

    private final int FRAMEX = 900;
    private final int FRAMEY = 650;
    private final int LOCX = 50;
    private final int LOCY = 25;
    /**
     * XOFF and YOFF are the left and top edges of the plot box. The controls sit at YOFF minus
     * fixed offsets, so changing YOFF moves the whole layout; for example the settings label lands
     * at 270-220 = 50.
     */
    private final int XOFF = 80;
    private final int YOFF = 270;

    /**
     * AWT uses a Button's label as its default action command, so these strings are both the
     * button captions and the keys that actionPerformed compares against.
     */
    private final String START_EVOLUTION = "Start Evolution";
    private final String STOP_EVOLUTION = "Stop Evolution";
    private final String SAVE = "Save";

    /**
     * These are the Choice item labels; itemStateChanged maps each one to the matching
     * BoolNetEvaluater constant.
     */
    private final String FUNC_AND = "AND";
    private final String FUNC_NAND = "NAND";
    private final String FUNC_OR = "OR";
    private final String FUNC_NOR = "NOR";
    private final String FUNC_XOR = "XOR";
    private final String FUNC_A = "A";
    private final String FUNC_NEGA = "negA";
    private final String FUNC_AEQUI = "AEQUI";

    private PopulationManager popMan;
    private BoolNetEvaluater bneval;
    private BinaryMutationOnePntCrossOver evolver;
    /**
     * Four parallel lists with one entry per generation since the last start, so index i is the
     * i-th generation reported. They are cleared together on start.
     */
    private List bestFitnessCurve;
    private List worstFitnessCurve;
    private List averageFitnessCurve;
    private List history;

    private TextField saveToInput;
    private TextField poolsizeInput;
    private TextField maxGenInput;
    private TextField weightBitsInput;
    private TextField selRateInput;
    private TextField pmutInput;
    private TextField minWeightInput;
    private TextField maxWeightInput;
    private Choice selectFuncChoice;

    /**
     * Largest best fitness seen since clearCurves; paint uses it to scale the y axis.
     */
    private float maxFitness;
    /**
     * Created lazily at the frame size on the first update and never recreated, so it keeps that
     * size after a resize.
     */
    private Image offscreen;


    public GUI(PopulationManager pm,
               BoolNetEvaluater bneval,
               BinaryMutationOnePntCrossOver evolver) {
	super("NNet Evolutiuon GUI");

	popMan = pm;
        popMan.attachPopulationListener(this);
	this.bneval = bneval;
	this.evolver = evolver;

	// 500 is only an initial capacity; the lists grow past it.
	history = new ArrayList(500);
	bestFitnessCurve = new ArrayList(500);
	worstFitnessCurve = new ArrayList(500);
	averageFitnessCurve = new ArrayList(500);

        addWindowListener(this);
	initGUI();
        repaint();
    }


    private void initGUI() {
	// set size
	setSize(FRAMEX,FRAMEY);
	setLocation(LOCX,LOCY);
	// The null layout makes every setBounds call below an absolute pixel position inside the
	// frame.
	setLayout(null);
	setBackground(Color.lightGray);

	// add basic parameter fields
	Label settingLabel = new Label("General Settings");
	settingLabel.setBounds(150,YOFF-220,100,20);
	add(settingLabel);

	Label poolsizeLabel = new Label("Poolsize");
	poolsizeLabel.setBounds(100,YOFF-190,80,20);
	add(poolsizeLabel);
	poolsizeInput = new TextField(DEFAULTPOOLSIZE+"");
	poolsizeInput.setBounds(200,YOFF-190,40,20);
	add(poolsizeInput);

	Label maxGenLabel = new Label("Max. Generation");
	maxGenLabel.setBounds(100,YOFF-160,100,20);
	add(maxGenLabel);
	maxGenInput = new TextField(DEFAULTMAXGEN+"");
	maxGenInput.setBounds(200,YOFF-160,40,20);
	add(maxGenInput);

	Label selRateLabel = new Label("Select Rate");
	selRateLabel.setBounds(100,YOFF-130,100,20);
	add(selRateLabel);
	selRateInput = new TextField("0.5");
	selRateInput.setBounds(200,YOFF-130,40,20);
	add(selRateInput);

	Label pmutLabel = new Label("Mutation Prob.");
	pmutLabel.setBounds(100,YOFF-100,100,20);
	add(pmutLabel);
	pmutInput = new TextField("0.05");
	pmutInput.setBounds(200,YOFF-100,40,20);
	add(pmutInput);


        Label netSettingsLabel = new Label("Net Settings");
	netSettingsLabel.setBounds(420,YOFF-220,120,20);
	add(netSettingsLabel);

	Label minWeightLabel = new Label("Min Weight:");
	minWeightLabel.setBounds(365,YOFF-190,80,20);
	add(minWeightLabel);
	minWeightInput = new TextField("-1");
	minWeightInput.setBounds(445,YOFF-190,30,20);
	add(minWeightInput);

	Label maxWeightLabel = new Label("Max Weight:");
	maxWeightLabel.setBounds(365,YOFF-160,80,20);
	add(maxWeightLabel);
	maxWeightInput = new TextField("1");
	maxWeightInput.setBounds(445,YOFF-160,30,20);
	add(maxWeightInput);

	Label weightBitsLabel = new Label("Weight Bits:");
	weightBitsLabel.setBounds(365,YOFF-130,80,20);
	add(weightBitsLabel);
	weightBitsInput = new TextField(DEFAULTBITCOUNT+"");
	weightBitsInput.setBounds(445,YOFF-130,30,20);
	add(weightBitsInput);

	Label selectFuncLabel = new Label("Function:");
	selectFuncLabel.setBounds(365,YOFF-100,60,20);
	add(selectFuncLabel);

	selectFuncChoice = new Choice();
	selectFuncChoice.add(FUNC_A);
	selectFuncChoice.add(FUNC_NEGA);
	selectFuncChoice.add(FUNC_AND);
	selectFuncChoice.add(FUNC_NAND);
	selectFuncChoice.add(FUNC_OR);
	selectFuncChoice.add(FUNC_NOR);
	selectFuncChoice.add(FUNC_XOR);
	selectFuncChoice.add(FUNC_AEQUI);
	selectFuncChoice.setBounds(445,YOFF-100,70,20);
	// Adding items fires no ItemEvent, so the evaluator keeps its own initial function until the
	// user changes the selection.
	selectFuncChoice.addItemListener(this);
	add(selectFuncChoice);


	// add buttons
	Button startEvo = new Button(START_EVOLUTION);
	startEvo.addActionListener(this);
	startEvo.setBounds(575, YOFF-210,100,70);
	add(startEvo);

	Button stopEvo = new Button(STOP_EVOLUTION);
	stopEvo.addActionListener(this);
	stopEvo.setBounds(690,YOFF-210,100,70);
	add(stopEvo);

	Label saveToLabel = new Label("Save current population as");
	saveToLabel.setBounds(570,YOFF-90,150,20);
	add(saveToLabel);

	saveToInput = new TextField("unnamed");
	saveToInput.setBounds(570,YOFF-67,150,20);
	add(saveToInput);

	Button saveButton = new Button(SAVE);
	saveButton.setBounds(730,YOFF-67,70,20);
	saveButton.addActionListener(this);
	add(saveButton);
    }


    public void windowActivated(WindowEvent e) {}
    public void windowClosed(WindowEvent e) {}
    /**
     * Closing the window ends the JVM at once, even while an evolution is running.
     */
    public void windowClosing(WindowEvent e) { System.exit(0); }
    public void windowDeactivated(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowIconified(WindowEvent e) {}
    public void windowOpened(WindowEvent e) {}


    public void actionPerformed(ActionEvent event) {
        String cmd = event.getActionCommand();

        // different handlings for different buttons.
	// saves the pool to a file
        if (cmd.equals(SAVE)) {
	    try {
		// With the default text, the save path is "./pops/unnamed.pop". FileWriter fails if the
		// directory does not exist; that IOException is only printed to the console.
		String filename = saveToInput.getText().trim()+".pop";
		writeGenesToFile(POPULATION_DIRECTORY+filename,
				 popMan.getPool());
	    } catch (IOException ioe) {
		System.out.println("BoolNetGUI.actionPerformed(): "+
				   ioe.getMessage());
	    }
	}
        else if (cmd.equals(STOP_EVOLUTION)) {
	    popMan.stopEvolution();
	}
        else if (cmd.equals(START_EVOLUTION)) {
	    // A second start while a run is active is ignored, so the pool and curves are not reset
	    // mid-run.
	    if (popMan.isRunning()) return;
	    // Evaluator settings are written first, so createRandomPool and the run see the current
	    // field values. A non-numeric field throws NumberFormatException out of this handler; any
	    // settings already written stay changed and evolution does not start.
	    setNetParameter();
	    popMan.setGeneEvaluater(bneval);
	    setPMParameters();
	    popMan.setPool(bneval.createRandomPool(Integer.parseInt(poolsizeInput.getText().trim())));
	    // History and curves are cleared before starting, so the first newGeneration lands at
	    // index 0.
	    history.clear();
	    clearCurves();
	    popMan.startEvolution();
        }

	// Repaints after every button, so the Running... marker reflects the new state.
	repaint();
    }


    public void itemStateChanged(ItemEvent e) {
	String func = (String)e.getItem();
	// A label that matches none of the branches leaves the evaluator's function unchanged.
	if (func.equals(FUNC_AND))
	    bneval.setFunc(BoolNetEvaluater.FUNC_AND);
	else if (func.equals(FUNC_NAND))
	    bneval.setFunc(BoolNetEvaluater.FUNC_NAND);
	else if (func.equals(FUNC_OR))
	    bneval.setFunc(BoolNetEvaluater.FUNC_OR);
	else if (func.equals(FUNC_NOR))
	    bneval.setFunc(BoolNetEvaluater.FUNC_NOR);
	else if (func.equals(FUNC_XOR))
	    bneval.setFunc(BoolNetEvaluater.FUNC_XOR);
	else if (func.equals(FUNC_A))
	    bneval.setFunc(BoolNetEvaluater.FUNC_A);
	else if (func.equals(FUNC_NEGA))
	    bneval.setFunc(BoolNetEvaluater.FUNC_NEGA);
	else if (func.equals(FUNC_AEQUI))
	    bneval.setFunc(BoolNetEvaluater.FUNC_AEQUI);
    }


    private void setNetParameter() {
	// Writes the evaluator's public fields directly. Min and max weights are parsed as floats and
	// the bit count as an int.
	bneval.minW = Float.parseFloat(minWeightInput.getText().trim());
	bneval.maxW = Float.parseFloat(maxWeightInput.getText().trim());
	bneval.bitsPerWeight =
	    Integer.parseInt(weightBitsInput.getText().trim());
    }


    private void setPMParameters() {
	// Copies the generation limit into the manager and the selection and mutation rates into the
	// evolver.
	popMan.setMaxGenerations(Integer.parseInt(maxGenInput.getText().trim()));
	evolver.setSelectionRate(Float.parseFloat(selRateInput.getText().trim()));
	evolver.setMutationRate(Float.parseFloat(pmutInput.getText().trim()));
    }


    private void clearCurves() {
	bestFitnessCurve.clear();
	worstFitnessCurve.clear();
	averageFitnessCurve.clear();
	// Resetting to 0 makes paint use a zero scale until a positive best fitness arrives.
	maxFitness = 0.0f;
    }



    public void newGeneration(Generation gen) {
	// Appends to all four lists in step, keeping their indices aligned for paint.
	history.add(gen);
	worstFitnessCurve.add(new Float(gen.worstFitness()));
	averageFitnessCurve.add(new Float(gen.averageFitness()));
	float best = gen.bestFitness();
	bestFitnessCurve.add(new Float(best));
	if (best>maxFitness) {
	    maxFitness = best;
	}
	repaint();
    }


    /**
     * Overrides AWT's clear-then-paint. paint draws into the offscreen image, which is then copied
     * in a single drawImage to avoid flicker.
     */
    public void update(Graphics g) {

	if(offscreen == null) {
	    offscreen = createImage(this.getSize().width,
				    this.getSize().height);
	}

	Graphics dbGraphics = offscreen.getGraphics();
	dbGraphics.setColor( getBackground() );
	dbGraphics.fillRect(
			   0,
			   0,
			   getSize().width,
			   getSize().height );

	dbGraphics.setColor(getForeground());
	paint(dbGraphics);
	dbGraphics.dispose();

	g.drawImage(offscreen, 0, 0, this);
    }


    public void paint(Graphics g) {
	int ivals = 10; // number of x-axis intervals
	int xAxisLength = 740;
	int yAxisLength = 300;
	int ivalLength = xAxisLength/ivals;
	// Generations per tick, always even and at least 2: (1 + n/20) * 2 with integer division. For
	// n = 0..19 it is 2 and for n = 45 it is 6. The axis then spans 10 * gensPerIval generations,
	// which always exceeds n, so every point fits.
	int gensPerIval = (1+history.size()/ivals/2)*2;

	// draw INFO-Curve-Boundaries
	g.setColor(Color.gray);
	g.drawLine(60,45,XOFF+xAxisLength+20,45);
	g.drawLine(60,YOFF-35,XOFF+xAxisLength+20,YOFF-35);
	g.drawLine(XOFF+xAxisLength/2-100,45,XOFF+xAxisLength/2-100,YOFF-35);
	g.drawLine(XOFF+xAxisLength/2+100,45,XOFF+xAxisLength/2+100,YOFF-35);

	// The Running... marker reads the manager's state at each paint.
	if (popMan.isRunning()) {
	    g.setColor(Color.red);
	    g.drawString("Running...",595,YOFF-128);
	}

	// draw newest statistics
	if (history.size()>0) {
	    g.setColor(Color.red);
	    // The info line shows only the most recent generation.
	    Generation lastGen = (Generation)history.get(history.size()-1);
	    String info = "Last Gen: Size="+lastGen.countIndividuals()+
			  ", Best="+lastGen.bestFitness()+
			  ", Worst="+lastGen.worstFitness()+
			  ", Avg="+lastGen.averageFitness();
	    g.drawString(info,XOFF,YOFF-10);
	}

	// draw curve

	g.setColor(Color.white);
	g.fillRect(XOFF,YOFF,xAxisLength,yAxisLength);
	g.setColor(Color.black);
	g.drawRect(XOFF,YOFF,xAxisLength,yAxisLength);
	int i;
	for (i=1;i<=ivals;i++) {
	    int x1 = XOFF+i*ivalLength;
	    int y1 = YOFF+yAxisLength;
	    int x2 = x1;
	    int y2 = YOFF+yAxisLength+5;
	    g.drawLine(x1,y1,x2,y2);
	    // Tick labels are generation counts; with gensPerIval 2 they read 2., 4., ... 20.
	    g.drawString((i*gensPerIval)+".",x2-5,y2+15);
	}
	g.drawString("Generations",XOFF+xAxisLength/2,YOFF+yAxisLength+40);
	g.drawString("Fit.",40,YOFF+yAxisLength/3-30);

	// Pixels per generation; for example 74 / 2 = 37 px.
	float dx = (float)ivalLength/(float)gensPerIval;

	// draw fitness.
	int maxFitHeight = 200;
	float sf;
	// Scales so maxFitness reaches 200 px above the x axis. If maxFitness is not positive the
	// scale is 0 and every curve lies flat on the baseline.
	if (maxFitness>0.0f)
	    sf = maxFitHeight/maxFitness;
	else sf = 0.0f;

	float f;
	float pre_f;

	g.setColor(Color.black);
	// The maxFitness label and grey guide line sit at the 200 px mark (y = 370 when maxFitness >
	// 0), or on the baseline when the scale is 0.
	g.drawString(""+maxFitness,20,YOFF+yAxisLength-(int)(sf*maxFitness)+5);
	g.setColor(Color.lightGray);
	g.drawLine(XOFF,YOFF+yAxisLength-(int)(sf*maxFitness),
		   XOFF+xAxisLength,YOFF+yAxisLength-(int)(sf*maxFitness));

        g.setColor(Color.orange);
	// Each generation gets a 2x2 dot; from the second point on, a segment joins it to the previous
	// generation's point. The average and best curves below repeat this pattern.
	for (i=0;i<worstFitnessCurve.size(); i++) {
	    f = ((Float)worstFitnessCurve.get(i)).floatValue();
	    g.fillOval(XOFF+(int)(i*dx),
		       YOFF+yAxisLength-(int)(sf*f),
		       2,2);
	    if (i>0) {
		pre_f = ((Float)worstFitnessCurve.get(i-1)).floatValue();
		g.drawLine(XOFF+(int)(i*dx),
			   YOFF+yAxisLength-(int)(sf*f),
			   XOFF+(int)((i-1)*dx),
			   YOFF+yAxisLength-(int)(sf*pre_f));
	    }
	}

        g.setColor(Color.blue);
	// The average curve is drawn over the worst curve.
	for (i=0;i<averageFitnessCurve.size(); i++) {
	    f = ((Float)averageFitnessCurve.get(i)).floatValue();
	    g.fillOval(XOFF+(int)(i*dx),
		       YOFF+yAxisLength-(int)(sf*f),
		       2,2);
	    if (i>0) {
		pre_f = ((Float)averageFitnessCurve.get(i-1)).floatValue();
		g.drawLine(XOFF+(int)(i*dx),
			   YOFF+yAxisLength-(int)(sf*f),
			   XOFF+(int)((i-1)*dx),
			   YOFF+yAxisLength-(int)(sf*pre_f));
	    }
	}

        g.setColor(Color.red);
	// The best curve is drawn last, so it sits on top where points coincide.
	for (i=0;i<bestFitnessCurve.size(); i++) {
	    f = ((Float)bestFitnessCurve.get(i)).floatValue();
	    g.fillOval(XOFF+(int)(i*dx),
		       YOFF+yAxisLength-(int)(sf*f),
		       2,2);
	    if (i>0) {
		pre_f = ((Float)bestFitnessCurve.get(i-1)).floatValue();
		g.drawLine(XOFF+(int)(i*dx),
			   YOFF+yAxisLength-(int)(sf*f),
			   XOFF+(int)((i-1)*dx),
			   YOFF+yAxisLength-(int)(sf*pre_f));
	    }
	}
    }



    public static Gene[] parseGenesFromFile(String filename)
	throws IOException {
	// Streams are closed in the finally block even if reading fails.
	BufferedReader in = new BufferedReader(new FileReader(filename));
	ArrayList genes = new ArrayList();
	String line;
	int geneIdx  = 0;

	try {
	    line = in.readLine();
	    while (line!=null) {
		// Each trimmed line becomes one gene. A '1' maps to 1.0 and every other character to 0.0.
		// A blank line still yields a gene of length 0.
		line = line.trim();
		float[] seq = new float[line.length()];
		for (int i=0; i<line.length(); i++) {
		    if (line.charAt(i)=='1')
			seq[i] = 1.0f;
		    else seq[i] = 0.0f;
		}
		// Genes are numbered from 0 in file order.
		genes.add(new Gene(geneIdx++,seq));
		line = in.readLine();
	    }
	} finally {
	    in.close();
	}
	// Copies the list into an array of the same size and order.
	Gene[] pool = new Gene[genes.size()];
	for(int i=0; i<pool.length; i++) {
	    pool[i] = (Gene)genes.get(i);
	}
	return pool;
    }


    public static void writeGenesToFile(String filename, Gene[] pool)
	throws IOException {
	// The file is overwritten, and the writer is closed in finally even if a write fails.
	FileWriter writer = new FileWriter(filename);
	try {
	    for (int i=0;i<pool.length;i++) {
		// Each gene is written as its toString followed by a newline.
		writer.write(pool[i].toString()+'\n');
	    }
	} finally {
	    writer.close();
	}
    }


    public static void main(String[] args)
	throws Exception {
	BoolNetEvaluater evaluater = new BoolNetEvaluater();
	BinaryMutationOnePntCrossOver evolver =
	    new BinaryMutationOnePntCrossOver();
	PopulationManager popMan = new PopulationManager(evaluater, evolver);
        // The evaluator is also attached as a listener, alongside the GUI that attaches itself in
        // its constructor.
        popMan.attachPopulationListener(evaluater);

	GUI gui = new GUI(popMan,evaluater,evolver);
	// The constructor already laid out the controls; showing the frame starts the AWT event
	// handling.
	gui.setVisible(true);
    }

}
