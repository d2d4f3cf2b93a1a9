package de.zaldevex.telco.util;

import java.util.Random;
import java.util.Vector;

/**
 *  Sort implements methods for quicksort and mergesort.
 */
public class Sort implements NoObfuscate {
  /**
   * Quicksort.
   * Small ranges are finished with insertion sort, pending ranges are kept
   * on an explicit stack instead of recursion.
   *
   * @param a array to sort.
   * @param cb compare callback to compare objects
   */
  @SuppressWarnings("nls")
  public static void quicksort(final Object[] a, final CompareCallback cb) {
	int i = 0;								//LOWER BOUND OF THE CURRENT RANGE
	int j = a.length-1;						//UPPER BOUND OF THE CURRENT RANGE
	int k = 0;								//K AND M ARE TEMP. POINTERS TO ELEMENT IN A
	int m = 0;
	// Only the larger part is pushed and the smaller one is sorted next, so each pushed range
	// holds at least half of the range it came from. At most about 31 bound pairs are ever pending
	// for any int-indexed array, well inside the 64 pairs this stack holds.
	final int[] stack = new int[128];			//HOLDS BOUNDS OF RANGES STILL TO BE SORTED
	int stackTop = -1;						//THE TOP OF THE AUXILLARY STACK
	Object temp = null;

	// Each pass either partitions the current range or insertion-sorts it and pops the next one.
	// An empty or one-element array goes straight to the insertion branch with j <= i and stops
	// there.
	while(true){
	//PARTITION ONLY RANGES WITH MORE THAN 8 ELEMENTS
	if ((j-i)>7){
		//MEDIAN OF THREE: MOVE THE MIDDLE ELEMENT TO I+1 AND ORDER A[I] <= A[I+1] <= A[J]
		k=(i+j)>>1;
		m=i+1;
		temp = a[k];
		a[k] = a[m];
		a[m] = temp;
		if (cb.compare(a[i],a[j]) > 0){
			temp = a[i];
			a[i] = a[j];
			a[j] = temp;
		}
		if (cb.compare(a[m],a[j]) > 0){
			temp = a[m];
			a[m] = a[j];
			a[j] = temp;
		}
		if (cb.compare(a[i],a[m]) > 0){
			temp = a[i];
			a[i] = a[m];
			a[m] = temp;
		}

	    //PARTITION AROUND THE PIVOT A[I+1]
		m = j;
		final Object pivot = a[i+1]; //pivot
		k = i+1;
	    // After the median step a[i] <= pivot <= a[j]. The k scan therefore stops at a[j] at the
	    // latest and the m scan at a[i+1], so neither scan needs a bounds check.
	    while (true){
	      while (true) {
	      	k++;
	        // Both scans stop on keys equal to the pivot, so equal keys get swapped across and the
	        // split stays near the middle when many keys are equal.
	        if (cb.compare(a[k],pivot) >= 0) { break; }
	      }
	      while (true){
	      	m--;
	        if (cb.compare(a[m],pivot) <= 0) { break; }
	      }
	      if (m<k) {
	      	//POINTERS HAVE CROSSED: PUT THE PIVOT AT ITS FINAL POSITION
	        a[i+1] = a[m];
	        a[m] = pivot;
	        //PUSH THE LARGER PART, CONTINUE WITH THE SMALLER ONE
	        if ((j-k+1)>=(m-i)){
	        	stackTop++;
	        	stack[stackTop]=k;
	        	stackTop++;
	        	stack[stackTop]=j;
	        	j = m-1;
	        }else{
	        	stackTop++;
	        	stack[stackTop]=i;
	        	stackTop++;
	        	stack[stackTop]=m-1;
	        	i=k;
	        }
	        break;
	      }
	      //SWAP LOWER AND UPPER K AND M
	      temp = a[k];
	      a[k] = a[m];
	      a[m] = temp;
	    }
	}else{
        for (k = i+1; k<=j; k++){
        	//INSERTION SORT
          temp = a[k];
          m = k-1;
          // m >= i keeps the shifting inside the current range.
          while ((m>=i) && (cb.compare(a[m],temp)>0) ){
            a[m+1] = a[m];
            m--;
          }
          a[m+1] = temp;
        }
        if (stackTop == -1) {break;}//STACK EMPTY: WE'RE DONE
        //POP BOUNDS OFF.
        j = stack[stackTop--];
        i = stack[stackTop--];
    }
  }
  }

	/**
   * Quicksort.
   * Small ranges are finished with insertion sort, pending ranges are kept
   * on an explicit stack instead of recursion.
   *
   * @param v vector to sort.
   * @param cb compare callback to compare objects
   */
  @SuppressWarnings("nls")
public static void quicksort(final Vector v, final CompareCallback cb) {
	// Same algorithm as the array version, with every access going through elementAt and
	// setElementAt.
	int i = 0;          //LOWER BOUND OF THE CURRENT RANGE
	int j = v.size()-1; //UPPER BOUND OF THE CURRENT RANGE
	int k = 0; //K AND M ARE TEMP. POINTERS TO ELEMENT IN V
	int m = 0;
	final int[] stack = new int[128];			//HOLDS BOUNDS OF RANGES STILL TO BE SORTED
	int stackTop = -1;							//THE TOP OF THE AUXILLARY STACK
	Object temp = null;

	while(true){
	//PARTITION ONLY RANGES WITH MORE THAN 8 ELEMENTS
	if ((j-i)>7){
		//MEDIAN OF THREE: MOVE THE MIDDLE ELEMENT TO I+1 AND ORDER V[I] <= V[I+1] <= V[J]
		k=(i+j)>>1;
		m=i+1;
		temp = v.elementAt(k);
		v.setElementAt(v.elementAt(m),k);
		v.setElementAt(temp,m);
		if (cb.compare(v.elementAt(i),v.elementAt(j)) > 0){
			temp = v.elementAt(i);
			v.setElementAt(v.elementAt(j),i);
			v.setElementAt(temp,j);
		}
		if (cb.compare(v.elementAt(m),v.elementAt(j)) > 0){
			temp = v.elementAt(m);
			v.setElementAt(v.elementAt(j),m);
			v.setElementAt(temp,j);
		}
		if (cb.compare(v.elementAt(i),v.elementAt(m)) > 0){
			temp = v.elementAt(i);
			v.setElementAt(v.elementAt(m),i);
			v.setElementAt(temp,m);
		}

	    //PARTITION AROUND THE PIVOT V[I+1]
		m = j;
		final Object x = v.elementAt(i+1); //pivot
		k = i+1;
	    while (true){
	      while (true) {
	      	k++;
	        if (cb.compare(v.elementAt(k),x)>=0) { break; }
	      }
	      while (true){
	      	m--;
	        if (cb.compare(v.elementAt(m),x)<=0) { break; }
	      }
	      if (m<k) {
	      	//POINTERS HAVE CROSSED: PUT THE PIVOT AT ITS FINAL POSITION
	        v.setElementAt(v.elementAt(m),i+1);
	        v.setElementAt(x,m);
	        //PUSH THE LARGER PART, CONTINUE WITH THE SMALLER ONE
	        if ((j-k+1)>=(m-i)){
	        	stackTop++;
	        	stack[stackTop]=k;
	        	stackTop++;
	        	stack[stackTop]=j;
	        	j = m-1;
	        }else{
	        	stackTop++;
	        	stack[stackTop]=i;
	        	stackTop++;
	        	stack[stackTop]=m-1;
	        	i=k;
	        }
	        break;
	      }
	      //SWAP LOWER AND UPPER K AND M
	      temp = v.elementAt(k);
	      v.setElementAt(v.elementAt(m),k);
	      v.setElementAt(temp,m);
	    }
	}else{
        for (k = i+1; k<=j; k++){
        	//INSERTION SORT
          temp = v.elementAt(k);
          m = k-1;
          while ((m>=i) && (cb.compare(v.elementAt(m),temp) >0) ){
            v.setElementAt(v.elementAt(m),m+1);
            m--;
          }
          v.setElementAt(temp,m+1);
        }
        if (stackTop == -1) {break;}//STACK EMPTY: WE'RE DONE
        //POP BOUNDS OFF.
        j = stack[stackTop--];
        i = stack[stackTop--];
    }
  }
  }
  /**
   * Create an array from the given Vector,
   * quicksort the array, and then put the
   * sorted array back into the vector.
   * @param v vector to sort.
   * @param comp instance of class with compare method implemented
   */
  public static void quicksortCopy(final Vector v, final CompareCallback comp){
    // Sorting a plain array copy takes the synchronized Vector accessors out of the sort loops.
    // The vector ends with the same elements in sorted order.
    final int n = v.size();
    final Object[] a = new Object[n];
    v.copyInto(a);
    quicksort(a,comp);
    v.removeAllElements();
    for (int i=0; i<n; i++) {
      v.addElement(a[i]);
    }
  }

  /**
   * mergesort sorts the object array into ascending order.
   * It does not move single elements but merges runs, alternating
   * between the array and a buffer of the same size.
   *
   * @param a array to sort.
   * @param cb class that implements the comparison method
   */
  public static void mergesort(final Object[] a, final CompareCallback cb){
  final int n = a.length;
  // b is the second buffer of the alternating passes. A pass turns k runs into at most (k+1)/2
  // runs, for example 5, 3, 2, 1.
  final Object[] b = new Object[n];
  //BOTH PASSES RUN EVERY TIME, SO THE RESULT ALWAYS ENDS UP IN A
  while (!mergeruns(a, b, n, cb) & !mergeruns(b, a, n, cb)) {}
}
  /**
   * Merges every run (an ascending part followed by a descending part) of a into b.
   *
   * @param a input array
   * @param b output array of runs
   * @param n number to sort
   * @param cb class that implements the comparison method
   * @return true if a consisted of a single run
   */
  private static boolean mergeruns(final Object[] a, final Object[] b, final int n, final CompareCallback cb){
    // half picks the write direction and flips after every run. An ascending output is therefore
    // always followed by a descending one, and the next pass reads that pair as one run.
    boolean half=true;
    int lastStart = 0;
    int j;
    for (int i=0; i<n; i=j){
      int k = i;
      Object el;
      //ASCENDING PART OF THE RUN
      while (true) {
        j = k+1;
        el = a[k];
        // Equal neighbours stay in the ascending part, and the descending loop also accepts equal
        // elements.
        if (j >= n || cb.compare(el, a[j]) > 0) { break; }
        k = j;
      }
      //FOLLOWING DESCENDING PART OF THE RUN
      while (j < n && cb.compare(el, a[j]) >= 0) {
        el = a[j];
        j++;
      }

      merge(a,b,i,j-1,half,cb);
      //RUNS ARE WRITTEN ALTERNATELY ASCENDING AND DESCENDING
      half=!half;
      lastStart=i;
    }
    // A single run must start at index 0, and it is then written ascending over the whole range.
    return lastStart==0;
  }

  /**
   * Merges the range a[l..r], ascending then descending, into b[l..r]. Each end is the smallest
   * remaining element of its side, so the smaller end is the smallest overall. Example: 1 4 7 5 2
   * yields 1, 2, 4, 5, 7.
   */
  private static void merge(final Object[] a, final Object[] b, int l, int r, final boolean half, final CompareCallback cb) {
    // Descending output starts at r and moves left, filling the same slots b[l..r].
    int i = half?l:r;	//WRITE FORWARDS OR BACKWARDS
    final int step = half?1:-1;
    while(l<=r) {		//TAKE THE SMALLER OF BOTH ENDS
      if (cb.compare(a[l],a[r])<=0) {
        b[i]=a[l];
        l++;
      }else{
        b[i]=a[r];
        r--;
      }
      i +=step;
    }
  }

  /**
   * Create an array from the given Vector,
   * mergesort the array, and then put the
   * sorted array back into the vector.
   * @param v vector to sort.
   * @param cb instance of class with compare method implemented
   */
  public static void mergesortVector(final Vector v, final CompareCallback cb){
    final int n = v.size();
    final Object[] a = new Object[n];
    v.copyInto(a);
    mergesort(a,cb);
    v.removeAllElements();
    for (int i=0; i<n; i++) {
      v.addElement(a[i]);
    }
  }

  public static void main(final String[] args){
    final Integer[] a1 = new Integer[100];
    final Integer[] a2 = new Integer[100];
    final Vector v1 = new Vector(100);
    final Vector v2 = new Vector(100);

    System.out.println("Creating array and vector with 100 random values ");
    final Random r = new Random();
    for (int i=0; i<100; i++){
      //numbers are between 0 and 100
      a1[i] = new Integer((int)(r.nextDouble()*100));
      // Each sort gets its own copy of the same values, so the timings compare equal input.
      a2[i] = new Integer(a1[i].intValue());
      v1.addElement(new Integer(a1[i].intValue()));
      v2.addElement(new Integer(a1[i].intValue()));
    }

    final CompareCallback cb = new CompareCallback() {
      //regular integer compare
      public int compare(final Object o1, final Object o2) {
        if ((o1 instanceof Integer) && (o2 instanceof Integer)) {
          return ((Integer)o1).compareTo((Integer)o2);
        }
        // Non-Integer operands compare as equal to anything.
        return 0;
      }
    };

    // Collection is requested before each timed sort, so garbage from earlier steps is less likely
    // to be collected during the measurement.
    System.gc();
    final Benchmark b = new Benchmark();
    quicksort(a1,cb);
    System.out.println("Array quicksort took: "+b);
    System.gc();
    b.start();
    quicksort(v1,cb);
    System.out.println("Vector quicksort took: "+b);
    System.gc();
    b.start();
    quicksortCopy(v2,cb);
    System.out.println("Vector to array, sort and back to vector with quicksort took: "+b);
    System.gc();
    b.start();
    mergesort(a2,cb);
    System.out.println("Arraymergesort took: "+b);
    System.gc();
    System.out.println("\nquicksort array sorted: ");
    for (int i=0; i<100; i++){
      System.out.print(a1[i]+" ");
    }
    System.out.println("\nquicksort vector sorted: ");
    for (int i=0; i<v1.size(); i++){
      System.out.print(v1.elementAt(i)+" ");
    }
    System.out.println("\nquicksort vector2 sorted: ");
    for (int i=0; i<v2.size(); i++){
      System.out.print(v2.elementAt(i)+" ");
    }
    System.out.println("\nmergesort array2 sorted: ");
    for (int i=0; i<100; i++){
      System.out.print(a2[i]+" ");
    }

    System.out.println("\nDone ;-)");
  }
}
