package eve.robotics;

import eve.ga.Gene;
import eve.ga.GeneEvaluater;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class RemoteRobotEvaluator implements GeneEvaluater {

    /**
     * The message terminator "\n\r" is also used when sending individuals.
     */
    private final String CMD_SENDNETPARAMETERS = "SendNetParameters\n\r";
    private final int    NETPARAMTERWAITTIME   = 60000; // one minute
    private final int    FITNESSWAITTIME       = 60000; // one minute

    private Socket           socket;
    private OutputStream     out;
    private InputStream      in;
    private Hashtable        inBox;
    private StringBuffer     received;
    private FileOutputStream logOutStream;
    private Gene[]           geneBuffer;
    private int              genNo;

    // communication infos
    private int Cci  = 1 ;
    private int Cgp  = 0 ;
    private float Lgp= 0f;
    private float Hgp= 0f;
    private int Cin  = 0 ;
    private int Vin  = 0 ;
    private float Lin= 0f;
    private float Hin= 0f;
    private int Cout = 0 ;
    private int Vout = 0 ;
    private float Lout=0f;
    private float Hout=0f;
    private int CIhn = 0 ;
    private int CAhn = 0 ;
    private int Vhn  = 0 ;
    private float Lhn= 0f;
    private float Hhn= 0f;
    private int Vw   = 0 ;
    private float Lw = 0f;
    private float Hw = 0f;
    private boolean Fio = false;
    private boolean Fre = false;

    // coding infos
    protected int       bitsGP       = 8;
    protected int       bitsVin      = 8;
    protected int       bitsVout     = 8;
    protected int       bitsChn      = 0;
    protected int       bitsVhn      = 8;
    protected int       bitsVw       = 8;


    public RemoteRobotEvaluator () {

        // init variables
        inBox = new Hashtable();
        received = new StringBuffer();

        // open/create log file
        try {

            // The path is relative to the working directory and the file is truncated on each
            // construction. If opening fails, log() writes nothing.
            logOutStream = new FileOutputStream("./TCP_LOG_RRE.txt");

        } catch (FileNotFoundException fnfe) {

            System.out.println("RemoteRobotEvaluater.constructor(): " + fnfe.getMessage());

        }

    }

    /**
     * Initializes the Evaluator.
     */
    public void init () {

        // set generation number to zero
        inBox.clear();
        received.setLength(0);
        // The buffer is sized from Cci, so init() must follow setNetParameters() to get the
        // received size.
        newGeneBuffer();
        genNo = 0;


        // set socket timeout
        try {

            // Requires connect() first, because socket is null until then. A read timeout makes
            // read() return null, so getFitness() returns null.
            this.socket.setSoTimeout(FITNESSWAITTIME);

        } catch (SocketException se) {

            System.out.println("RemoteRobotEvaluater.init(): " + se.getMessage());

        }

    }

    /**
     * Put a Gene into the evaluater and return immediately.
     */
    public void evaluate (Gene g) {

        // get rid of old genes in the gene buffer
        if ( geneBufferFull() ) {

            // A buffer that is already full is flushed before the new gene is added, so no gene is
            // lost.
            evaluateBufferedGenes();
            newGeneBuffer();

        }

        // add gene to gene buffer
        addToGeneBuffer(g);

        // if gene buffer is full send genes to the evaluater
        if ( geneBufferFull() ) {

            // Genes are sent as soon as Cci are collected, so at most Cci-1 wait unsent.
            evaluateBufferedGenes();
            newGeneBuffer();

        }

    }

    /**
     * Returns the fitnes value for the spesified gene.
     * Only a gene which was evaluated with "evaluate" is evaluated.
     * Returns null if the gene has not been evaluated.
     */
    public Float getFitness (Gene g) {

        // try to get a fitness value for this gene from the internal buffer (inbox)
        Float fit = (Float) inBox.remove( new Integer(g.getId()) );

        // if the value is not in the buffer check for new values from the connected host
        if ( fit == null ) {

            // Each call handles one message, ended by '\n', so a caller polls until a non-null
            // value comes back. A read may bring several messages or part of one: what follows
            // the first message waits in received for the next calls.
            if ( received.indexOf("\n") < 0 ) {

                String r = read();
                if ( r != null ) received.append(r);

            }
            String s = null;
            int end = received.indexOf("\n");
            if ( end >= 0 ) {

                s = received.substring(0, end);
                received.delete(0, end + 1);

            }
            // populate buffer (inbox)
            if ( s != null ) {

                try {

                    StringTokenizer st = new StringTokenizer(s, " ");
                    // get name of received message
                    String msgName = st.nextToken().trim();
                    // return if message is not "Fitness"
                    if ( !msgName.equals("Fitness") ) return fit;

                    // return if generation has a different index than current generation
                    int generation = (int) Float.parseFloat(st.nextToken().trim());
                    // Numbers arrive in float format and are truncated to int.
                    int geneId = (int) Float.parseFloat(st.nextToken().trim());
                    // All fields are parsed before the generation check, so a malformed message
                    // from any generation ends in the catch below.
                    fit = new Float(st.nextToken().trim());
                    // A value from another generation is dropped rather than stored in inBox.
                    if ( generation != this.genNo ) {

                        log("Fitness value received for generation #" + generation + " but current generation has index:" + this.genNo + "! Discarding value!");
                        return null;

                    }
                    // if received gene id is different from the current ist, put the fitness value in the inBox
                    if ( g.getId() != geneId ) {

                        // A value for another gene is parked until getFitness() is called for that
                        // id. remove() above hands each value out only once.
                        inBox.put(new Integer(geneId), fit);
                        fit = null;

                    }

                }

                catch (Exception e) {

                    System.out.println("RemoteRobotEvaluater.getFitness(): " + e.getMessage());
                    log("getFitness(): illegal values received:" + s);
                    return null;

                }

            }

        }

        return fit;

    }

    /**
     * Signals that the generation is complete.
     * The evaluater can change the environment it evaluates the genes in
     * if the generation is complete.
     */
    public void generationComplete () {

        // increase generation number
        genNo++;
        // Genes still waiting in a partly filled buffer are dropped, and pending fitness values
        // are discarded.
        inBox.clear();
        newGeneBuffer();

    }

    /**
     * Returns the maximal size of genes the bufferd input queue can handle.
     */
    public int bufferSize() {

        // This equals the number of genes sent per batch, set from the host's NetParameters
        // answer.
        return Cci;

    }

    /**
     * Connects the Evaluater to a discrete robotic model.<br>
     * @param remoteIP the IP address of the host with the discrete robotic
     * @param remotePort the port for the commnunication on the host
     * @throws IOException if there is an error on the socket
     */
    public void connect(InetAddress remoteIP, int remotePort) throws IOException {

        // Reconnecting closes the previous socket first.
        if ( connected() ) disconnect();
        this.socket = new Socket(remoteIP, remotePort);
        this.in  = socket.getInputStream();
        this.out = socket.getOutputStream();

        log("Connection established to: " + remoteIP.toString() + ':' + remotePort);

    }

    /**
     * Disconnects from the Discrete Robotic Model.
     */
    public void disconnect() {

        try {

            if ( in  != null ) in.close();
            if ( out != null ) out.close();
            if ( socket != null ) socket.close();

        } catch (IOException ioe) {

            System.out.println("RemoteRobotEvaluater.disconnect(): " + ioe.getMessage());

        } finally {

            // These are cleared even if close() failed, so connected() reports false afterwards.
            socket = null;
            in = null;
            out = null;

            log("Connection closed");

        }

    }

    /**
     * Returns true if there is an active connection, otherwise false.
     */
    public boolean connected() {

        // This reflects only whether a socket object is held, not the state of the remote side.
        if (this.socket != null) return true;
        return false;

    }

    /**
     * Creates and returns a pool of random generated genes.
     * @param size the size of the population
     * @return a pool of random generated genes
     */
    public Gene[] createRandomPool(int size) {

        // Rounds down to a multiple of Cci, e.g. Cci=4, size=10 gives 8. A size below Cci gives an
        // empty pool. Cci is always at least 1, so this cannot divide by zero.
        if ( size%this.Cci != 0 ) size = (size/this.Cci)*this.Cci;

        Gene[] genes = new Gene[size];

        for ( int i=0; i<size; i++ ) {

            genes[i] = this.createRandomGene(i);

        }

        return genes;

    }

    /**
     * Returns a random gene id the specified number.
     * @param geneId the id of the gene to be returned
     * @return a random gene id the specified number
     */
    public Gene createRandomGene(int geneId) {

        // Weight count: one slot from each of the Cin+Cout+CIhn sources to each of the Cout+CIhn
        // targets, less the excluded links. For example, Cin=2, Cout=1, CIhn=3 gives 6*4=24.
        // Without Fio, 2*1 is removed (22). Without Fre, 1+9+3 is removed (9).
        int Cw = (Cin + Cout + CIhn) * (Cout + CIhn);
        if (Fio == false) Cw -= Cin * Cout;
        if (Fre == false) Cw -= Cout * Cout + CIhn * CIhn + Cout * CIhn;
        // One float per bit, in the order gp, in, out, hn, w. toString() checks this same length
        // and decodes in the same order, so the two must change together.
        float[] seq = new float[Cgp*bitsGP + Cin*Vin*bitsVin + Cout*Vout*bitsVout + CIhn*Vhn*bitsVhn + Cw*Vw*bitsVw];

        for (int i=0; i<seq.length; i++) {

            if (Math.random() > 0.5) seq[i] = 1f;
            else seq[i] = 0f;

        }

        return new Gene(geneId, seq);

    }

    /**
     * Sends command to get parameters of discrete robotic model.<br>
     * The method blocks until an answer is received or the
     * NETPARAMTERWAITTIME is up.
     * @return true if the setting was succssful, otherwise false.
     */
    public boolean setNetParameters() {

        if ( !this.connected() ) return false;

        boolean success = false;
        // send getNetParameter command
        try {

            this.socket.setSoTimeout(this.NETPARAMTERWAITTIME);
            this.write(this.CMD_SENDNETPARAMETERS);
            // read answer
            String netParas = this.read();
            // If read() returned null, this throws, and the catch below turns it into false.
            StringTokenizer st = new StringTokenizer(netParas, " ");

            // check if return string is complete
            if ( st.countTokens() != 23 ) return success;

            // get name of received message
            String msgName = st.nextToken().trim();

            // return if message is not "NetParameters"
            if ( !msgName.equals("NetParameters") ) return success;

            // read values
            int   cci  = (int)  Float.parseFloat(st.nextToken().trim());
            int   cgp  = (int)  Float.parseFloat(st.nextToken().trim());
            float lgp  =        Float.parseFloat(st.nextToken().trim());
            float hgp  =        Float.parseFloat(st.nextToken().trim());
            int   cin  = (int)  Float.parseFloat(st.nextToken().trim());
            int   vin  = (int)  Float.parseFloat(st.nextToken().trim());
            float lin  =        Float.parseFloat(st.nextToken().trim());
            float hin  =        Float.parseFloat(st.nextToken().trim());
            int   cout = (int)  Float.parseFloat(st.nextToken().trim());
            int   vout = (int)  Float.parseFloat(st.nextToken().trim());
            float lout =        Float.parseFloat(st.nextToken().trim());
            float hout =        Float.parseFloat(st.nextToken().trim());
            int   cihn = (int)  Float.parseFloat(st.nextToken().trim());
            int   cahn = (int)  Float.parseFloat(st.nextToken().trim());
            int   vhn  = (int)  Float.parseFloat(st.nextToken().trim());
            float lhn  =        Float.parseFloat(st.nextToken().trim());
            float hhn  =        Float.parseFloat(st.nextToken().trim());
            int   vw   = (int)  Float.parseFloat(st.nextToken().trim());
            float lw   =        Float.parseFloat(st.nextToken().trim());
            float hw   =        Float.parseFloat(st.nextToken().trim());
            boolean fio = (int) Float.parseFloat(st.nextToken().trim()) != 0;
            boolean fre = (int) Float.parseFloat(st.nextToken().trim()) != 0;

            // check that the values describe a valid net
            if ( cci < 1 || cgp < 0 || cin < 0 || vin < 0 || cout < 0 || vout < 0
                 || cihn < 0 || cahn < 0 || vhn < 0 || vw < 0 ) {

                log("setNetParameters(): illegal values received:" + netParas);
                return success;

            }
            // This repeats the sequence-length formula in double so an oversized answer is caught
            // before any int arithmetic can overflow.
            double cw = ((double) cin + cout + cihn) * ((double) cout + cihn);
            if (!fio) cw -= (double) cin * cout;
            if (!fre) cw -= (double) cout * cout + (double) cihn * cihn + (double) cout * cihn;
            double seqLength = (double) cgp * bitsGP + (double) cin * vin * bitsVin
                             + (double) cout * vout * bitsVout + (double) cihn * vhn * bitsVhn
                             + cw * vw * bitsVw;
            if ( seqLength > Integer.MAX_VALUE ) {

                log("setNetParameters(): illegal values received:" + netParas);
                return success;

            }

            // write values into variables
            Cci = cci;
            Cgp = cgp;
            Lgp = lgp;
            Hgp = hgp;
            Cin = cin;
            Vin = vin;
            Lin = lin;
            Hin = hin;
            Cout = cout;
            Vout = vout;
            Lout = lout;
            Hout = hout;
            CIhn = cihn;
            CAhn = cahn;
            Vhn = vhn;
            Lhn = lhn;
            Hhn = hhn;
            Vw = vw;
            Lw = lw;
            Hw = hw;
            Fio = fio;
            Fre = fre;

            success = true;

        } catch (Exception any) {

            System.out.println("RemoteRobotEvaluater.setNetParameters(): " + any.getMessage());
            success = false;

        } finally {

            try {

                // The timeout is reset in every case, and 0 means reads block without limit. Call
                // init() after this to restore FITNESSWAITTIME.
                this.socket.setSoTimeout(0);

            } catch (SocketException se) {

                se.printStackTrace();

            }

        }

        return success;

    }

    public String toString(Gene g) {

        int i, j;

        int Cw = (Cin + Cout + CIhn) * (Cout + CIhn);
        if (Fio == false) Cw -= Cin * Cout;
        if (Fre == false) Cw -= Cout * Cout + CIhn * CIhn + Cout * CIhn;
        // The length must equal the one createRandomGene() builds from the current parameters.
        // Otherwise the iterator below would run past the end or leave bits unused.
        if ( g.getSequence().length !=
             Cgp*bitsGP + Cin*Vin*bitsVin + Cout*Vout*bitsVout + CIhn*Vhn*bitsVhn + Cw*Vw*bitsVw ) {

            System.out.println("Gene does not match!");
            return null;

        }

        // The output line starts with the gene id and CIhn, followed by the decoded values in
        // sequence order.
        String ret = g.getId() + " " + CIhn;
        String gp, vin, vout, vhn, vw;
        List charList = new LinkedList();

        // Integer.parseInt(..., 2) below needs every character here to be '0' or '1'.
        StringBuffer sb = new StringBuffer(g.toIntegerString());
        for ( i=0; i<sb.length(); i++ )
            charList.add(new Character(sb.charAt(i)));

        Iterator it = charList.iterator();
        Character c;

        // Each field maps n in 0..2^bits-1 to L + n*(H-L)/2^bits. With 8 bits, L=0, H=1 and n=128,
        // this gives 0.5. H itself is never reached.
        float dGp = (Hgp - Lgp)/(float)Math.pow(2, bitsGP);
        for (i=0; i<Cgp; i++) {

            gp = "";
            for (j=0; j<bitsGP; j++) {

                c = (Character) it.next();
                gp += c.charValue();

            }
            ret += " " + (Lgp + Integer.parseInt(gp, 2) * dGp);

        }

        float din = (Hin - Lin)/(float)Math.pow(2, bitsVin);
        for (i=0; i<Cin; i++)
            for (int k=0; k<Vin; k++) {

            vin = "";
            for (j=0; j<bitsVin; j++) {

                c = (Character) it.next();
                vin += c.charValue();

            }
            ret += " " + (Lin + Integer.parseInt(vin, 2) * din);

        }

        float dout = (Hout - Lout)/(float)Math.pow(2, bitsVout);
        for (i=0; i<Cout; i++)
            for (int k=0; k<Vout; k++) {

            vout = "";
            for (j=0; j<bitsVout; j++) {

                c = (Character) it.next();
                vout += c.charValue();

            }
            ret += " " + (Lout + Integer.parseInt(vout, 2) * dout);

        }

        float dhn = (Hhn - Lhn)/(float)Math.pow(2, bitsVhn);
        for (i=0; i<CIhn; i++)
            for (int k=0; k<Vhn; k++) {

            vhn = "";
            for (j=0; j<bitsVhn; j++) {

                c = (Character) it.next();
                vhn += c.charValue();

            }
            ret += " " + (Lhn + Integer.parseInt(vhn, 2) * dhn);

        }

        float dw = (Hw - Lw)/(float)Math.pow(2, bitsVw);
        for (i=0; i<Cw; i++)
            for (int k=0; k<Vw; k++) {

            vw = "";
            for (j=0; j<bitsVw; j++) {

                c = (Character) it.next();
                vw += c.charValue();

            }
            ret += " " + (Lw + Integer.parseInt(vw, 2) * dw);

        }

        return ret;

    }

    /**
     * Evaluates all genes in the gene buffer.
     */
    private void evaluateBufferedGenes() {

        // Send genes to the plattform, where the real evaluation takes place
        for (int i=0; i<geneBuffer.length; i++) {

            // write each gene to the plattform
            write("Individual " + this.genNo + " " + this.toString(geneBuffer[i]) + "\n\r");

        }

    }

    /**
     * Returns true if there are enough genes in the gene buffer to do an evaluation.
     * @return true if there are enough genes in the gene buffer, otherwise false
     */
    private boolean geneBufferFull() {

        // The buffer is full only when every one of the Cci slots is set. With Cci=1, one gene
        // fills it.
        for (int i=0; i<geneBuffer.length; i++) {

            // if there is no stored gene at index i then return false
            if ( geneBuffer[i] == null ) return false;

        }

        // there are enough stored genes in the gene buffer
        return true;

    }

    /**
     * Stores the specified gene in the gene buffer.
     * @param g the gene to be stored
     */
    private void addToGeneBuffer(Gene g) {

        for (int i=0; i<this.geneBuffer.length; i++) {

            if (this.geneBuffer[i] == null) {

                // Fills the first free slot. If no slot is free, g is silently not stored.
                this.geneBuffer[i] = g;
                break;

            }

        }

    }

    /**
     * Erases all genes in the geneBuffer.
     */
    private void newGeneBuffer() {

        this.geneBuffer = new Gene[Cci];

    }

    /**
     * Writes the message to the log file.
     * @param msg the message to be written into the log
     */
    private void log(String msg) {

        // write message to file
        if ( logOutStream != null ) {

            try {

                logOutStream.write((msg+'\n').getBytes());

            } catch (IOException ioe) {

                System.out.println("RemoteRobotEvaluater.log(): " + ioe.getMessage());

            }

        }

    }

    /**
     * Reads from the connected host.
     * Blocks if no input is ready.
     */
    protected String read() {

        String msg = null;
        byte[] buffer = new byte[2048];

        // read from socket
        int num = read(buffer);
        // -1 (end of stream, I/O error or timeout) becomes null. At most 2048 bytes are taken per
        // call.
        if (num >= 0) {

            // get the received message
            msg = new String(buffer,0,num);
            // write message to file
            log("Receiving Message: "+msg);

        }

        return msg;

    }

    /**
     * Reads from the connected host.
     * Blocks if no input is ready.
     * @param buffer the buffer to store the received bytes
     * @return the number of the received bytes
     */
    private int read(byte[] buffer) {

        int num = -1;

        if (this.in != null) {

            try {

                num = this.in.read(buffer);

            } catch (IOException ioe) {

                System.out.println("RemoteRobotEvaluater.read(): " + ioe.getMessage());

            }

        }

        return num;

    }

    /**
     * Writes to the connected host.
     * @param s the chars to be written to the host.
     */
    protected void write(String s) {

        try {

            if (this.out != null){

                this.out.write(s.getBytes(), 0, s.length());
                // write message to file
                log("Sending message: "+s);

            }

        } catch (IOException ioe) {

            System.out.println("RemoteRobotEvaluater.write(): " + ioe.getMessage());

        }

    }

}
