package nnet;

/**
 * A net of neurons joined by weighted links. weights[to][from] holds the weight of the link from
 * -> to; a pair that is not linked keeps weight 0 and adds nothing to the sums.
 */
public class NNet {

  public NNet(int neurons) {
    activations = new float[neurons];
    weights = new float[neurons][neurons];
  }

  public void connect(int from, int to, float weight) {
    setWeight(from, to, weight);
  }

  public void setWeight(int from, int to, float weight) {
    weights[to][from] = weight;
  }

  public void activate(int i, float a) {
    activations[i] = a;
  }

  public float getActivation(int i) {
    return activations[i];
  }

  /**
   * A copy, so writes into it leave the net unchanged.
   */
  public float[] getActivations() {
    return activations.clone();
  }

  /**
   * The sum, over the links j to i, of weight times the activation of j.
   */
  public float getInputActivation(int i) {
    float sum = 0;
    for (int j = 0; j < activations.length; j++)
      sum += weights[i][j] * activations[j];
    return sum;
  }

  /**
   * The input activation of every neuron, all computed from the activations as they stand.
   */
  public float[] getInputActivations() {
    float[] in = new float[activations.length];
    for (int i = 0; i < in.length; i++)
      in[i] = getInputActivation(i);
    return in;
  }

  public void clearActivations() {
    activations = new float[activations.length];
  }

  /**
   * Sets each activation uniformly in [min, max).
   */
  public void randomlyInitActivations(float min, float max) {
    for (int i = 0; i < activations.length; i++)
      activations[i] = min + (float) Math.random() * (max - min);
  }

  /**
   * An independent net with the same links, weights and activations.
   */
  public NNet copy() {
    NNet net = new NNet(activations.length);
    net.activations = activations.clone();
    for (int i = 0; i < weights.length; i++)
      net.weights[i] = weights[i].clone();
    return net;
  }

  private float[] activations;
  private float[][] weights;
}
