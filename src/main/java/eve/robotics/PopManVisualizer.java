/*
 * Shows an AWT window for setting up and starting a genetic-algorithm run whose genes are scored
 * through a remote robot evaluator, and plots the fitness of each generation. The Start button
 * reads the address, bit counts, pool size and rates from text fields, pushes them into the
 * evaluator, the evolver and the population manager, and then starts evolution. The manager
 * reports each generation to newGeneration, which appends to a history list and three fitness
 * lists that paint reads and scales by maxFitness. update double-buffers that drawing through one
 * offscreen image, and two static helpers write and read gene pools as text files.
 */
package eve.robotics;

import eve.ga.BinaryMutationOnePntCrossOver;
import eve.ga.Gene;
import eve.ga.Generation;
import eve.ga.PopulationListener;
import eve.ga.PopulationManager;

import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class PopManVisualizer extends Frame 
						   implements PopulationListener, 
									  ActionListener,
									  WindowListener {
						
	public PopManVisualizer( PopulationManager pm, RemoteRobotEvaluator rreval, BinaryMutationOnePntCrossOver evolver ) {
		super( "Population Manager" );
		
		this.popMan = pm;
		this.rreval = rreval;
		this.evolver = evolver;
		// Registering here is what routes every generation the manager produces into
		// newGeneration.
		this.popMan.attachPopulationListener( this );

		// 500 is only an initial capacity; the lists grow past it as generations arrive.
		history = new ArrayList(500);
		bestFitnessCurve = new ArrayList(500);
		worstFitnessCurve = new ArrayList(500);
		averageFitnessCurve = new ArrayList(500);
		addWindowListener( this );
		initGUI();
		repaint();
	}
	
	private void initGUI() {
		setSize( FRAMEX, FRAMEY );
		setLocation( LOCX, LOCY );
		// With no layout manager, each component stays exactly at the pixel bounds given by its
		// setBounds call.
		setLayout( null );
		setBackground( Color.lightGray );

		Label remoteAddressLabel = new Label( "Robot IP:Port" );
		remoteAddressLabel.setBounds( 100, 65, 100, 20 );	
		add( remoteAddressLabel );
		remoteAddressInput = new TextField( DEFAULTROBOT_IP+":"+DEFAULTROBOT_PORT );
		remoteAddressInput.setBounds( 200, 65, 120, 20 );
		add( remoteAddressInput );		
		
		Label poolsizeLabel = new Label( "Poolsize" );
		poolsizeLabel.setBounds( 100, 95, 80, 20 );
		add( poolsizeLabel );
		poolsizeInput = new TextField( DEFAULTPOOLSIZE+"" );
		poolsizeInput.setBounds( 200, 95, 40, 20 );
		add( poolsizeInput );
		
		Label maxGenLabel = new Label( "Max. Generation" );
		maxGenLabel.setBounds( 100, 125, 100, 20 );
		add( maxGenLabel );
		maxGenInput = new TextField( DEFAULTMAXGEN+"" );
		maxGenInput.setBounds( 200, 125, 40, 20 );
		add( maxGenInput );

		Label selRateLabel = new Label( "Select Rate" );
		selRateLabel.setBounds( 100, 155, 100, 20 );
		add( selRateLabel );
		selRateInput = new TextField( 0.2f+"" );
		selRateInput.setBounds( 200, 155, 40, 20 );
		add( selRateInput );

		Label pmutLabel = new Label( "Mutation Prob." );
		pmutLabel.setBounds( 100, 185, 100, 20 );
		add( pmutLabel );
		pmutInput = new TextField( 0.1f+"" );
		pmutInput.setBounds( 200, 185, 40, 20 );
		add( pmutInput );
				
		Label bitsLabel = new Label("NetParameter Bits:");
		bitsLabel.setBounds(365,65,120,20);
		add(bitsLabel);
		Label vinBitsLabel = new Label("Vin");
		vinBitsLabel.setBounds(365,95,40,20);
		add(vinBitsLabel);
		vinBitsInput = new TextField(DEFAULTBITCOUNT+"");
		vinBitsInput.setBounds(405,95,30,20);
		add(vinBitsInput);
		Label voutBitsLabel = new Label("Vout");
		voutBitsLabel.setBounds(365,125,40,20);
		add(voutBitsLabel);
		voutBitsInput = new TextField(DEFAULTBITCOUNT+"");
		voutBitsInput.setBounds(405,125,30,20);
		add(voutBitsInput);
		Label vhnBitsLabel = new Label("Vhn");
		vhnBitsLabel.setBounds(365,155,40,20);
		add(vhnBitsLabel);
		vhnBitsInput = new TextField(DEFAULTBITCOUNT+"");
		vhnBitsInput.setBounds(405,155,30,20);
		add(vhnBitsInput);
		Label vwBitsLabel = new Label("Vw");
		vwBitsLabel.setBounds(455,95,40,20);
		add(vwBitsLabel);
		// The Vw field starts at twice the other bit counts: 8 << 1 = 16.
		vwBitsInput = new TextField((DEFAULTBITCOUNT<<1)+"");
		vwBitsInput.setBounds(495,95,30,20);
		add(vwBitsInput);
		Label gpBitsLabel = new Label("Gp");
		gpBitsLabel.setBounds(455,125,40,20);
		add(gpBitsLabel);
		gpBitsInput = new TextField(DEFAULTBITCOUNT+"");
		gpBitsInput.setBounds(495,125,30,20);
		add(gpBitsInput);

		Button startEvo = new Button( START_EVOLUTION );
		startEvo.addActionListener( this );
		startEvo.setBounds( 575, 60, 100, 70 );
		add( startEvo );

		Button stopEvo = new Button( STOP_EVOLUTION );
		stopEvo.addActionListener( this );
		stopEvo.setBounds( 690, 60, 100, 70 );
		add( stopEvo );

		Label saveToLabel = new Label( "Save last generation as" );
		saveToLabel.setBounds( 570, 180, 150, 20 );		
		add( saveToLabel );
		saveToInput = new TextField( "unnamed" );
		saveToInput.setBounds( 570, 203, 135, 20 );		
		add( saveToInput );
		Button saveButton = new Button( SAVE );
		saveButton.setBounds( 725, 203, 70, 20 );
		saveButton.addActionListener( this );
		add( saveButton );
	}
	
	// implementation of WindowListener interface
	public void windowActivated( WindowEvent e ) {}

	public void windowClosed( WindowEvent e ) {}

	public void windowClosing( WindowEvent e ) {
		// Closing the window ends the whole JVM, including any evolution still running.
		System.exit(0);
	}

	public void windowDeactivated( WindowEvent e ) {}
	
	public void windowDeiconified( WindowEvent e ) {}

	public void windowIconified( WindowEvent e ) {}
	
	public void windowOpened( WindowEvent e ) {}

	// implementation of ActionListener interface
	public void actionPerformed( ActionEvent event ) {
		String cmd = event.getActionCommand();
		// These commands match because a Button's default action command is its label.
		if ( cmd.equals( SAVE ) ) {
			try {
				// With the default text this gives "./pops/unnamed.pop", relative to the working
				// directory; if that directory does not exist, FileWriter throws an IOException
				// that is printed below.
				String filename = saveToInput.getText().trim()+".pop";
				// Only the manager's current pool is saved, not the plotted history.
				writeGenesToFile( POPULATION_DIRECTORY+filename, popMan.getPool() );
			}
			catch( IOException ioe ) {
				System.out.println( "Visualizer.actionPerformed(): "+ioe.getMessage() );
			}
		}
		else if ( cmd.equals( STOP_EVOLUTION ) ) {
			popMan.stopEvolution();
		}
		else if ( cmd.equals( START_EVOLUTION ) ) {
			// Returning here keeps a second start from replacing the pool of a run in progress.
			if ( popMan.isRunning() ) {
				System.out.println( "Population Manager is already running!" );
				return;
			}
			String address = remoteAddressInput.getText();
			int sepIdx = address.indexOf( ':' );
			if ( sepIdx < 0 ) {
				System.out.println( "Remote address consists of ip and port!" );
				return;
			}
			String ip = address.substring( 0, sepIdx ).trim();
			String prt = address.substring( sepIdx + 1, address.length() ).trim();
			try {
				// getByName also resolves host names; an unknown host raises UnknownHostException,
				// an IOException, while a bad port number raises NumberFormatException and reaches
				// the general handler.
				InetAddress remoteIP = InetAddress.getByName( ip );
				int remotePort = Integer.parseInt( prt );
				// The connection is made before any other field is parsed, so a bad pool size or
				// rate can still fail after connecting.
				rreval.connect( remoteIP, remotePort );
				// A malformed number in any field throws here or below and is caught as Exception.
				// Settings applied before that point stay in place, and evolution is not started.
				// The bits come first, since setNetParameters() checks the gene length with them.
				setNetParameterBits();
				// setNetParameters() must succeed before anything else is changed. If it fails,
				// the manager keeps its previous evaluator, parameters and pool.
				if (!rreval.setNetParameters()) {
					throw new Exception("SetNetParameters failed!");
				}
				popMan.setGeneEvaluater( rreval );
				setPMParameters();
				// The pool is built by the evaluator only after its bit counts are set and its net
				// parameters accepted.
				popMan.setPool( rreval.createRandomPool( Integer.parseInt( poolsizeInput.getText().trim() ) ) );
				// History and curves are cleared only once the new pool is in place, so a failed
				// start leaves the previous plot on screen.
				history.clear();
				clearCurves();
				popMan.startEvolution();
			}
			catch( IOException ioe ) {
				System.out.println( "Visualizer.actionPerformed() - IOExeption:"+ioe.getMessage() );
			}
			catch( Exception e ) {
				System.out.println( "Visualizer.actionPerformed() - Exception: "+e.getMessage() );
			}
		}
		// Repainting after every command shows or hides the "Running..." label at once.
		repaint();
	}
	
	/**
	 * Copies the five bit counts into public fields of the evaluator in the order Gp, Vw, Vin,
	 * Vout, Vhn; the first unparsable field throws NumberFormatException, and the fields before it
	 * keep their new values.
	 */
	private void setNetParameterBits() {
		rreval.bitsGP = Integer.parseInt(gpBitsInput.getText().trim());
		rreval.bitsVw = Integer.parseInt(vwBitsInput.getText().trim());
		rreval.bitsVin = Integer.parseInt(vinBitsInput.getText().trim());
		rreval.bitsVout = Integer.parseInt(voutBitsInput.getText().trim());
		rreval.bitsVhn = Integer.parseInt(vhnBitsInput.getText().trim());		
	}
	
	private void setPMParameters() {
		// Max generations is applied before the two rates, so a bad rate leaves the new generation
		// limit in place.
		popMan.setMaxGenerations( Integer.parseInt( maxGenInput.getText().trim() ) );
		evolver.setSelectionRate( Float.parseFloat( selRateInput.getText().trim() ) );
		evolver.setMutationRate( Float.parseFloat( pmutInput.getText().trim() ) );
	}
	
	private void clearCurves() {
		bestFitnessCurve.clear();
		worstFitnessCurve.clear();
		averageFitnessCurve.clear();
		// Resetting maxFitness to 0 makes the vertical scale follow only the new run.
		maxFitness = 0;
	}
		
	/**
	 * Appends one entry to each of the four lists, so index i in every curve is the i-th
	 * generation of the current run; maxFitness only rises, and a run whose best fitness never
	 * exceeds 0 leaves it at 0.
	 */
	public void newGeneration( Generation gen ) {
		history.add( gen );
		worstFitnessCurve.add( new Float( gen.worstFitness() ) );
		averageFitnessCurve.add( new Float( gen.averageFitness() ) );
		float best = gen.bestFitness();
		bestFitnessCurve.add( new Float( best ) );
		if ( best > maxFitness ) maxFitness = best;
		repaint();
	}
			
	//double buffering
	public void update(Graphics g) { 
		// The buffer is made once, at the frame size of the first update, and reused afterwards.
		if ( offscreen == null ) {
			offscreen = createImage( getSize().width, getSize().height );
		}
		Graphics dbGraphics = offscreen.getGraphics();
		dbGraphics.setColor( getBackground() );
		dbGraphics.fillRect( 0, 0, getSize().width, getSize().height );
		dbGraphics.setColor(getForeground());
		// Clearing and painting happen off screen and reach the window in one drawImage, so the
		// window is never shown half drawn.
		paint( dbGraphics );
		dbGraphics.dispose();
		g.drawImage( offscreen, 0, 0, this);
	} 
	
	public void paint( Graphics g ) {
		int ivals = 10;
		int xAxisLength = 740;
		int yAxisLength = 300;
		int ivalLength = xAxisLength / ivals;
		// Generations per tick grow with history so the axis always covers more than the data: 0
		// to 19 generations give 2 (ticks 2 to 20), 45 give (1 + 2) * 2 = 6 (ticks 6 to 60); the
		// span 10 * gensPerIval is always larger than the history size.
		int gensPerIval = (1 + history.size() / 20 ) * 2;

		// draw information fields
		g.setColor( Color.gray );
		// draw two horizontal and two vertical lines
		g.drawLine( 60, 45, XOFF + xAxisLength + 20, 45 );
		g.drawLine( 60, 235, XOFF + xAxisLength + 20, 235 );
		// These two dividers fall at x = 80 + 370 - 100 = 350 and x = 550, framing the input block
		// between the two horizontal lines.
		g.drawLine( XOFF + xAxisLength / 2 - 100, 45, XOFF + xAxisLength / 2 - 100, 235 );
		g.drawLine( XOFF + xAxisLength / 2 + 100, 45, XOFF + xAxisLength / 2 + 100, 235 );
		
		if ( popMan.isRunning() ) {
			g.setColor( Color.red );
			g.drawString("Running...",595,142);
		}
		
		if ( history.size() > 0 ) {
			g.setColor( Color.red );
			// draw last generation statistics
			Generation lastGen = (Generation)history.get( history.size() - 1 );
			String info = "Last Gen: Size=" + lastGen.countIndividuals() 
				+ ", Best=" + lastGen.bestFitness()
				+ ", Worst=" + lastGen.worstFitness()
				+ ", Avg=" + lastGen.averageFitness();
			g.drawString( info, XOFF, YOFF - 10 );
		}
		
		g.setColor(Color.white);
		// x-axis + labeling
		g.fillRect( XOFF, YOFF, xAxisLength, yAxisLength );
		g.setColor( Color.black );
		g.drawRect( XOFF, YOFF, xAxisLength, yAxisLength );
		for ( int i = 1; i <= ivals; i++ ) {
			int x1 = XOFF + i * ivalLength;
			int y1 = YOFF + yAxisLength;
			int x2 = x1;
			int y2 = YOFF + yAxisLength + 5;
			g.drawLine( x1, y1, x2, y2 );
			g.drawString( (i * gensPerIval) + ".", x2 - 5, y2 + 15);
		}
		g.drawString( "Generations", XOFF + xAxisLength / 2, YOFF + yAxisLength + 40);
		g.drawString( "Fit.", 40, YOFF + yAxisLength / 3 - 30 );

		// ivalLength is 740 / 10 = 74, so with 2 generations per tick each generation moves 37
		// pixels right.
		float dx = (float)ivalLength / (float)gensPerIval; // index step on x-axis
		int maxFitHeight = 200;
		float sf;
		// sf maps maxFitness to 200 pixels above the bottom of the 300-pixel plot; with maxFitness
		// 0 every point sits on the bottom edge.
		if ( maxFitness > 0 ) sf = maxFitHeight / maxFitness;
		else sf = 0;
		
		g.setColor( Color.black );
		// The label is drawn level with the maxFitness line: 270 + 300 - 200 + 5 = 375 when
		// maxFitness is positive.
		g.drawString( "" + maxFitness, 20, YOFF + yAxisLength - (int)(sf * maxFitness) + 5);
		g.setColor( Color.lightGray );
		g.drawLine( XOFF, YOFF + yAxisLength - (int)( sf * maxFitness ),
				   XOFF + xAxisLength, YOFF + yAxisLength - (int)( sf * maxFitness ) );
		
		float f, pre_f;
		
		//		draw worst fitness history
		g.setColor( Color.orange );
		// Each curve puts a dot per generation and joins it to the previous one; worst, average,
		// best are drawn in that order, so best lies on top where they overlap.
		for ( int i = 0; i < worstFitnessCurve.size(); i++ ) {
			f = ( (Float)worstFitnessCurve.get(i) ).floatValue();
			g.fillOval( XOFF + (int)(i * dx), YOFF + yAxisLength - (int)(sf * f), 2, 2);
			if ( i > 0 ) {
				pre_f = ( (Float)worstFitnessCurve.get(i-1) ).floatValue();
				g.drawLine( XOFF + (int)(i * dx), YOFF + yAxisLength - (int)(sf * f), XOFF + (int)((i-1) * dx), YOFF + yAxisLength - (int)(sf * pre_f));
			}
		}
		
		//		draw average fitness history
		g.setColor(Color.blue);
		for ( int i = 0; i < averageFitnessCurve.size(); i++ ) {
			f = ( (Float)averageFitnessCurve.get(i) ).floatValue();
			g.fillOval( XOFF + (int)(i * dx), YOFF + yAxisLength - (int)(sf * f), 2, 2);
			if ( i > 0 ) {
				pre_f = ( (Float)averageFitnessCurve.get(i-1) ).floatValue();
				g.drawLine( XOFF + (int)(i * dx), YOFF + yAxisLength - (int)(sf * f), XOFF + (int)((i-1) * dx), YOFF + yAxisLength - (int)(sf * pre_f));
			}
		}
		
		//		draw best fitness history
		g.setColor( Color.red );
		for ( int i = 0; i < bestFitnessCurve.size(); i++ ) {
			f = ( (Float)bestFitnessCurve.get(i) ).floatValue();
			g.fillOval( XOFF + (int)(i * dx), YOFF + yAxisLength - (int)(sf * f), 2, 2);
			if ( i > 0 ) {
				pre_f = ( (Float)bestFitnessCurve.get(i-1) ).floatValue();
				g.drawLine( XOFF + (int)(i * dx), YOFF + yAxisLength - (int)(sf * f), XOFF + (int)((i-1) * dx), YOFF + yAxisLength - (int)(sf * pre_f));
			}
		}		
	}
	
	/**
	 * Each line becomes one gene, indexed from 0 in file order; '1' becomes 1f and any other
	 * character 0f, so "1011" gives [1, 0, 1, 1] and an empty line gives a gene of length zero.
	 */
	public static Gene[] parseGenesFromFile( String filename ) throws IOException {
		BufferedReader in = new BufferedReader( new FileReader( filename ) );
		ArrayList genes = new ArrayList();
		String line;
		int geneIdx = 0;
		try {
			for ( line = in.readLine(); line != null; line = in.readLine() ) {
				line = line.trim();
				float[] seq = new float[ line.length() ];
				for ( int i = 0; i < line.length(); i++ ) {
					if ( line.charAt( i ) == '1' ) seq[i] = 1f;
					else seq[i]= 0f;
				}
				genes.add( new Gene( geneIdx++ , seq ) );
			}
		} finally {
			// The reader is closed even when a line fails to parse.
			in.close();
		}
		Gene[] pool = new Gene[ genes.size() ];
		for ( int i = 0; i < pool.length;i++ ) {
			pool[i] = ( Gene )genes.get(i);
		} 
		return pool;
	}
	
	/**
	 * Writes each gene's toString on its own line ending in '\n', replacing any existing file of
	 * that name.
	 */
	public static void writeGenesToFile( String filename, Gene[] pool ) throws IOException {
		FileWriter writer = new FileWriter( filename );
		try {
			for ( int i = 0; i < pool.length; i++ ) {
				writer.write( pool[i].toString()+'\n' );
			}
		} finally {
			writer.close();
		}
	}
	
	public static void main( String[] args ) throws Exception {
		// The same evaluator and evolver go to both the manager and the window, so the values the
		// window writes into them are the ones the manager uses.
		RemoteRobotEvaluator evaluator = new RemoteRobotEvaluator();
		BinaryMutationOnePntCrossOver evolver = new BinaryMutationOnePntCrossOver();
		PopulationManager popMan = new PopulationManager( evaluator, evolver );
		PopManVisualizer vis = new PopManVisualizer( popMan, evaluator, evolver );
		vis.setVisible( true );
	}

	/**
	 * Not final, and it must end in a separator because file names are appended to it directly.
	 */
	public String POPULATION_DIRECTORY = "./pops/";
	public final String DEFAULTROBOT_IP = "127.0.0.1";
	public final int DEFAULTROBOT_PORT = 7720;
	public final int DEFAULTPOOLSIZE = 50;
	public final int DEFAULTMAXGEN = 200;
	public final int DEFAULTBITCOUNT = 8;
	
	private final int FRAMEX = 900;
	private final int FRAMEY = 650;
	private final int LOCX = 50;
	private final int LOCY = 25;
	private final int XOFF = 80;
	private final int YOFF = 270;
	
	private final String START_EVOLUTION = "Start Evolution";
	private final String STOP_EVOLUTION = "Stop Evolution";
	private final String SAVE = "Save";
	
	private PopulationManager popMan;
	private RemoteRobotEvaluator rreval;
	private BinaryMutationOnePntCrossOver evolver;
	private List bestFitnessCurve;
	private List worstFitnessCurve;
	private List averageFitnessCurve;
	private List history;

	private TextField remoteAddressInput;
	private TextField saveToInput;
	private TextField poolsizeInput;
	private TextField maxGenInput;
	private TextField gpBitsInput;
	private TextField vinBitsInput;
	private TextField voutBitsInput;
	private TextField vhnBitsInput;
	private TextField vwBitsInput;
	private TextField selRateInput;
	private TextField pmutInput;
	
	/**
	 * Largest best fitness since the last clearCurves, starting at 0; it sets the vertical scale
	 * in paint.
	 */
	private float maxFitness;
	private Image offscreen;

}
