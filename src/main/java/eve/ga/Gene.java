package eve.ga;

/**
 * An id and a sequence of values. getSequence returns the gene's own array, so the evolvers'
 * writes into it change the gene.
 */
public class Gene {

  private int     id;
  private float[] sequence;

  public Gene(int id, float[] sequence) {
    this.id       = id;
    this.sequence = sequence;
  }

  public int getId() {
    return id;
  }

  public int length() {
    return sequence.length;
  }

  public float[] getSequence() {
    return sequence;
  }

  public void setSequence(float[] sequence) {
    this.sequence = sequence;
  }

  /**
   * A new gene with the given id and its own copy of the sequence.
   */
  public Gene copy(int id) {
    return new Gene(id, sequence.clone());
  }

  /**
   * One digit per value, each rounded to the nearest whole number: 0.0 gives 0, 1.0 gives 1.
   */
  public String toIntegerString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < sequence.length; i++) sb.append(Math.round(sequence[i]));
    return sb.toString();
  }

  @Override
  public String toString() {
    return toIntegerString();
  }
}
