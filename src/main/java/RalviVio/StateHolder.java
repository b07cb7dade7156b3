/*
 * Groups one JweHeader and four TextBuffers created together, and clearAll resets the header and
 * clears every buffer so that one holder can be reused.
 */
package RalviVio;

class StateHolder {
    public JweHeader state;
    public TextBuffer bufferOne;
    public TextBuffer bufferTwo;
    public TextBuffer bufferThree;
    public TextBuffer bufferFour;
    public StateHolder() {
        this.state = new JweHeader();
        this.bufferOne = new TextBuffer();
        this.bufferTwo = new TextBuffer();
        this.bufferThree = new TextBuffer();
        this.bufferFour = new TextBuffer();
    }
    public void clearAll() {
        this.state.reset();
        this.bufferOne.clear();
        this.bufferTwo.clear();
        this.bufferThree.clear();
        this.bufferFour.clear();
    }
}
