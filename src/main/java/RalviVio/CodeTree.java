/*
 * Binary tree node: leaves hold a weight and a slot index, inner nodes join two subtrees and sum
 * their weights; write records each leaf's depth in buffer at its index.
 */
package RalviVio;

 class CodeTree {
     
     public int weight;
     
     public int index;
     
     public CodeTree left;
     public CodeTree right;
     
     public CodeTree(int weight, int index) {
         
         this.weight = weight;
         this.index = index;
         
         this.left = null;
         this.right = null;
     }
     
     public CodeTree(CodeTree left, CodeTree right) {
         this.left = left;
         this.right = right;
         
         this.weight = left.weight + right.weight;
         this.index = -1;
     }
     
     public void write(byte[] buffer, int count) {
         if (this.left == null) {
             // E.g. a root over two leaves, written with count 0, stores 1 for both.
             buffer[this.index] = (byte)count;
         } else {
             this.left.write(buffer, count + 1);
             this.right.write(buffer, count + 1);
         }
     }
}
