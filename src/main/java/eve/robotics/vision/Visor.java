/*
 * Lays a grid of xcells by ycells cells, each an odd-sized block of pixels, over a raster indexed
 * as raster[x][y] around the point (pos_x, pos_y), and feeds what it sees through a small NNet.
 * Each cell's input is the mean intensity of its block; four border flags and a constant 1 are
 * appended, giving cin inputs. rebuildNNet lays out neuron indices as inputs, then hidden, then
 * outputs, and process runs one step of the net and returns the output activations.
 * getNetparameters writes a space-separated header, and applyNNetValues reads weights in the order
 * that rebuildNNet's fio and fre settings imply.
 */
package eve.robotics.vision;

import java.util.StringTokenizer;

import nnet.MathHelper;
import nnet.NNet;

public class Visor {

  public Visor(int xcells, int ycells, int cellwidth, int cellheight, int chn, int con) {
    this.xcells = xcells;
    this.ycells = ycells;
    cells = xcells * ycells;
    // cin must be set before rebuildNNet, which sizes its index arrays from it; cells is both the
    // cell count and the index of the first border flag.
    cin = xcells * ycells + 5; // Cell-Inputs + 4 for borders (left, right, bottom, up) + 1 always-on input
    rebuildNNet(chn, con);
    resize(cellwidth, cellheight);
  }

  public void rebuildNNet(int chn, int con) {
    this.chn = chn;
    this.con = con;
    inputNeurons = new int[cin];
    for (int i = 0; i < cin; i++)
      inputNeurons[i] = i;
    hiddenNeurons = new int[chn];
    for (int i = 0; i < chn; i++)
      hiddenNeurons[i] = cin + i;
    outputNeurons = new int[con];
    for (int i = 0; i < con; i++)
      outputNeurons[i] = cin + chn + i;
    // Every connection starts at weight 0, so until applyNNetValues or setWeight runs, each
    // neuron's input sums to 0.
    net = new NNet(cin + chn + con);
    for (int i = 0; i < cin; i++)
      for (int j = 0; j < chn; j++)
        net.connect(inputNeurons[i], hiddenNeurons[j], 0.0f);
    for (int i = 0; i < chn; i++)
      for (int j = 0; j < con; j++)
        net.connect(hiddenNeurons[i], outputNeurons[j], 0.0f);
    // fre and fio are read only here and in applyNNetValues, so changing them takes effect at the
    // next rebuild.
    if (fre == 1) {
      // forward recurrent
      for (int i = 0; i < con; i++)
        for (int j = 0; j < con; j++)
          net.connect(outputNeurons[i], outputNeurons[j], 0.0f);
      for (int i = 0; i < con; i++)
        for (int j = 0; j < chn; j++)
          net.connect(outputNeurons[i], hiddenNeurons[j], 0.0f);
      for (int i = 0; i < chn; i++)
        for (int j = 0; j < chn; j++)
          net.connect(hiddenNeurons[i], hiddenNeurons[j], 0.0f);
    }
    if (fio == 1) {
      // forward input to output
      for (int i = 0; i < cin; i++)
        for (int j = 0; j < con; j++)
          net.connect(inputNeurons[i], outputNeurons[j], 0.0f);
    }
  }

  public void resize(int cellwidth, int cellheight) {
    // Sizes are forced odd, so a width of 4 becomes 5; with xcells 3 the visor is then 15 pixels
    // wide.
    if (cellwidth % 2 == 0)
      cellwidth++;
    if (cellheight % 2 == 0)
      cellheight++;
    this.cellwidth = cellwidth;
    this.cellheight = cellheight;
    cellsize = cellwidth * cellheight;
    visorwidth = cellwidth * xcells;
    visorheight = cellheight * ycells;
  }

  public int countHiddenNeurons() {
    return chn;
  }

  public int countInputNeurons() {
    return cin;
  }

  public int getPosX() {
    return pos_x;
  }

  public int getPosY() {
    return pos_y;
  }

  public void setPosX(int x) {
    pos_x = x;
  }

  public void setPosY(int y) {
    pos_y = y;
  }

  public int xcells() {
    return xcells;
  }

  public int ycells() {
    return ycells;
  }

  public int width() {
    return visorwidth;
  }

  public int height() {
    return visorheight;
  }

  public int cellwidth() {
    return cellwidth;
  }

  public int cellheight() {
    return cellheight;
  }

  public int cellsize() {
    return cellsize;
  }

  public int neuronCount() {
    return cin + chn + con;
  }

  public float[] getCellActivations(float[][] raster) {
    float[] act = new float[xcells * ycells];
    // With pos_x 20 and visorwidth 15, lx is 13 and the columns start at 13, 18 and 23, so the
    // last pixel is 27, which is pos_x plus 7.
    int lx = pos_x - visorwidth / 2;
    int uy = pos_y - visorheight / 2;
    for (int i = 0; i < xcells; i++)
      for (int j = 0; j < ycells; j++) {
        int cellx = lx + i * cellwidth;
        int celly = uy + j * cellheight;
        // Cells are stored row by row: y index times xcells, plus x index.
        act[j * xcells + i] = cellActivation(cellx, celly, raster);
      }
    return act;
  }

  public float[] getInputActivations(float[][] raster) {
    float[] act = new float[cin];
    float[] cellact = getCellActivations(raster);
    for (int i = 0; i < cellact.length; i++) {
      act[i] = cellact[i];
    }
    // The flags go right after the cell values, in the order left, right, bottom, up, followed by
    // the constant input.
    if (borderingLeft(raster)) {
      act[cells] = 1;
    } else act[cells] = 0;
    if (borderingRight(raster)) {
      act[cells + 1] = 1;
    } else act[cells + 1] = 0;
    if (borderingBottom(raster)) {
      act[cells + 2] = 1;
    } else act[cells + 2] = 0;
    if (borderingUp(raster)) {
      act[cells + 3] = 1;
    } else act[cells + 3] = 0;
    act[cells+4]=1; // always on
    return act;
  }

  public float[] process(float[][] raster) {
    float[] output = new float[con];
    float[] inact = getInputActivations(raster);
    // Only the input neurons are set from the image; the others keep whatever activation the net
    // already holds until the loop below.
    for (int i = 0; i < cin; i++)
      net.activate(inputNeurons[i], inact[i]);
    // Each neuron i is then set to tanh of entry i of the array NNet returns, and the outputs are
    // read from those new values.
    float[] activations = net.getInputActivations();
    for (int i = 0; i < activations.length; i++)
      net.activate(i, MathHelper.tanh(activations[i]));
    for (int i = 0; i < con; i++)
      output[i] = net.getActivation(outputNeurons[i]);
    return output;
  }

  // returns the average activation of the cell
  protected float cellActivation(int cell_x, int cell_y, float[][] raster) {
    // Reads the raster with no bounds checks, so a cell that reaches past an edge raises
    // ArrayIndexOutOfBoundsException; if inside() is true, every read is in range.
    float act = 0;
    for (int i = 0; i < cellwidth; i++)
      for (int j = 0; j < cellheight; j++)
        act += raster[cell_x + i][cell_y + j];
    return act / cellsize;
  }

  public boolean bordering(float[][] raster) {
    if (borderingLeft(raster) || borderingRight(raster)
        || borderingBottom(raster) || borderingUp(raster))
      return true;
    return false;
  }

  public boolean borderingLeft(float[][] raster) {
    // The tests include the edge itself, so a visor flush with the raster edge counts as
    // bordering.
    if (pos_x - visorwidth / 2 <= 0)
      return true;
    return false;
  }

  public boolean borderingRight(float[][] raster) {
    if (pos_x + visorwidth / 2 >= raster.length - 1)
      return true;
    return false;
  }

  public boolean borderingBottom(float[][] raster) {
    // Bottom means the largest y index; an empty raster makes raster[0] throw.
    if (pos_y + visorheight / 2 >= raster[0].length - 1)
      return true;
    return false;
  }

  public boolean borderingUp(float[][] raster) {
    if (pos_y - visorheight / 2 <= 0)
      return true;
    return false;
  }

  public boolean inside(float[][] raster) {
    // Stricter than the border tests: the visor may touch the edges as long as it stays within the
    // index range.
    if (pos_x - visorwidth / 2 >=0
        &&pos_x + visorwidth / 2 < raster.length
        && pos_y - visorheight / 2 >= 0
        && pos_y + visorheight / 2 < raster[0].length)
      return true;
    return false;
  }

  /**
   * reset the visor to an empty state
   */
  public void reset() {
    net.clearActivations();
  }

  private int cgp = 0;
  private float lgp = 0;
  private float hgp = 0;
  /**
   * cin is set by the constructor; con's default of 2 is replaced by the constructor's argument.
   */
  private int cin = 0;
  private int vin = 0;
  private float lin = 0;
  private float hin = 0;
  private int con = 2;
  private int von = 0;
  private float lon = 0;
  private float hon = 0;
  private int chn = 0;
  private int vhn = 0;
  private float lhn = 0;
  private float hhn = 0;
  private int vw = 1;
  private float lw = -3;
  private float hw = 3;
  public int fio = 0; // forward input to output
  public int fre = 1; // forward recurrent

  /**
   * Emits 21 tokens.
   */
  public String getNetparameters() {
    StringBuffer sb = new StringBuffer();
    sb.append(cgp);
    sb.append(" ");
    sb.append(lgp);
    sb.append(" ");
    sb.append(hgp);
    sb.append(" ");
    sb.append(cin);
    sb.append(" ");
    sb.append(vin);
    sb.append(" ");
    sb.append(lin);
    sb.append(" ");
    sb.append(hin);
    sb.append(" ");
    sb.append(con);
    sb.append(" ");
    sb.append(von);
    sb.append(" ");
    sb.append(lon);
    sb.append(" ");
    sb.append(hon);
    sb.append(" ");
    sb.append(chn);
    sb.append(" ");
    sb.append(chn);
    sb.append(" "); // the hidden neuron count is written twice
    sb.append(vhn);
    sb.append(" ");
    sb.append(lhn);
    sb.append(" ");
    sb.append(hhn);
    sb.append(" ");
    sb.append(vw);
    sb.append(" ");
    sb.append(lw);
    sb.append(" ");
    sb.append(hw);
    sb.append(" ");
    sb.append(fio);
    sb.append(" ");
    sb.append(fre);
    return sb.toString();
  }

  /**
   * Throws NoSuchElementException when tokens run out and NumberFormatException on a token that is
   * not a float.
   */
  public void applyNNetValues(StringTokenizer parameters) {
    // skip the leading token
    parameters.nextToken();
    // Each skip count is a product of the header fields, so with the defaults only the single
    // leading token is dropped before the weights.
    for (int i = 0; i < cgp; i++)
      parameters.nextToken();
    // discard neuron values
    for (int i = 0; i < cin * vin; i++)
      parameters.nextToken();
    for (int i = 0; i < con * von; i++)
      parameters.nextToken();
    for (int i = 0; i < chn * vhn; i++)
      parameters.nextToken();
    for (int i = 0; i < cin * vin; i++)
      parameters.nextToken();
    //now we read the weights from output to input/hidden neurons
    for (int i = 0; i < con; i++) {
      if (fio == 1) // input to output
        for (int j = 0; j < cin; j++) {
        float w = Float.parseFloat(parameters.nextToken().trim());
        // setWeight takes the source neuron first and the target second, as connect does.
        net.setWeight(inputNeurons[j], outputNeurons[i], w);
      }
      for (int j = 0; j < chn; j++) {
        float w = Float.parseFloat(parameters.nextToken().trim());
        net.setWeight(hiddenNeurons[j], outputNeurons[i], w);
      }
      // recurrent
      if (fre == 1)
        for (int j = 0; j < con; j++) {
        float w = Float.parseFloat(parameters.nextToken().trim());
        net.setWeight(outputNeurons[j], outputNeurons[i], w);
      }
    }
    // Each hidden neuron reads cin input weights, then, when fre is 1, con weights from the
    // outputs and chn weights from the other hidden neurons.
    for (int i = 0; i < chn; i++) {
      //now we read the weights from hidden to input neurons
      for (int j = 0; j < cin; j++) {
        float w = Float.parseFloat(parameters.nextToken().trim());
        net.setWeight(inputNeurons[j], hiddenNeurons[i], w);
      }
      if (fre == 1) {
        //...then we read the weights from hidden to output neurons
        for (int j = 0; j < con; j++) {
          float w = Float.parseFloat(parameters.nextToken().trim());
          net.setWeight(outputNeurons[j], hiddenNeurons[i], w);
        }
        //... then we read the weights from hidden to hidden neurons
        for (int j = 0; j < chn; j++) {
          float w = Float.parseFloat(parameters.nextToken().trim());
          net.setWeight(hiddenNeurons[j], hiddenNeurons[i], w);
        }
      }
    }
  }

  protected NNet getNNet() {
    return net;
  }

  /**
   * replaces the NNet instance with a new one
   */
  public void setNNet(NNet nnet) {
    // The index arrays are kept, so the new net is addressed with the same input, hidden and
    // output layout and needs at least neuronCount() neurons.
    this.net = nnet;
  }

  public void setLowWeight(float lw) {
    this.lw = lw;
  }

  public void setHighWeight(float hw) {
    this.hw = hw;
  }

  private NNet net;
  private int[] inputNeurons;
  private int[] hiddenNeurons;
  private int[] outputNeurons;
  private int xcells;
  private int ycells;
  private int cells;
  private int cellwidth, cellheight, cellsize;
  private int visorwidth, visorheight;
  private int pos_x, pos_y;
}
