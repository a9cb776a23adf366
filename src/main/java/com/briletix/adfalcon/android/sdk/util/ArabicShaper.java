/*
 * Converts a string of Arabic letters into Unicode presentation-form characters chosen by each
 * letter's position in a word. shape works in two passes. First it folds lam followed by an alef
 * variant into one lam-alef ligature character. Then it picks the isolated, initial, medial or
 * final form of every character found in the letterForms table, from whether its neighbours join
 * to it. The table is filled once by the constructor and afterwards only read.
 */
package com.briletix.adfalcon.android.sdk.util;

import java.util.HashMap;

public class ArabicShaper {

	/**
	 * Lookups in shape widen each char to int, so every key must be the exact UTF-16 code unit
	 * that appears in the text.
	 */
	private HashMap<Integer, LetterForms> letterForms = new HashMap<Integer, ArabicShaper.LetterForms>();

	/**
	 * Letters registered with only two forms do not connect to the following letter. The
	 * two-argument constructor therefore reuses the isolated form as the initial form and the
	 * final form as the medial form.
	 */
	public ArabicShaper() {
		// hamza
		letterForms.put(0x0621, new LetterForms(0xFE80, 0xFE80));
		letterForms.put(0x0622, new LetterForms(0xFE81, 0xFE82));
		letterForms.put(0x0623, new LetterForms(0xFE83, 0xFE84));
		letterForms.put(0x0624, new LetterForms(0xFE85, 0xFE86));
		letterForms.put(0x0625, new LetterForms(0xFE87, 0xFE88));
		// ئ
		letterForms.put(0x0626, new LetterForms(0xFE89, 0xFE8A, 0xFE8B, 0xFE8C));
		// الف
		letterForms.put(0x0627, new LetterForms(0xFE8D, 0xFE8E));
		letterForms.put(0x0628, new LetterForms(0xFE8F, 0xFE90, 0xFE91, 0xFE92));
		// ة
		letterForms.put(0x0629, new LetterForms(0xFE93, 0xFE94));
		letterForms.put(0x062A, new LetterForms(0xFE95, 0xFE96, 0xFE97, 0xFE98));
		letterForms.put(0x062B, new LetterForms(0xFE99, 0xFE9A, 0xFE9B, 0xFE9C));
		letterForms.put(0x062C, new LetterForms(0xFE9D, 0xFE9E, 0xFE9F, 0xFEA0));
		letterForms.put(0x062D, new LetterForms(0xFEA1, 0xFEA2, 0xFEA3, 0xFEA4));
		letterForms.put(0x062E, new LetterForms(0xFEA5, 0xFEA6, 0xFEA7, 0xFEA8));
		// دذرز
		letterForms.put(0x062F, new LetterForms(0xFEA9, 0xFEAA));
		letterForms.put(0x0630, new LetterForms(0xFEAB, 0xFEAC));
		letterForms.put(0x0631, new LetterForms(0xFEAD, 0xFEAE));
		letterForms.put(0x0632, new LetterForms(0xFEAF, 0xFEB0));
		letterForms.put(0x0633, new LetterForms(0xFEB1, 0xFEB2, 0xFEB3, 0xFEB4));
		letterForms.put(0x0634, new LetterForms(0xFEB5, 0xFEB6, 0xFEB7, 0xFEB8));
		letterForms.put(0x0635, new LetterForms(0xFEB9, 0xFEBA, 0xFEBB, 0xFEBC));
		letterForms.put(0x0636, new LetterForms(0xFEBD, 0xFEBE, 0xFEBF, 0xFEC0));
		letterForms.put(0x0637, new LetterForms(0xFEC1, 0xFEC2, 0xFEC3, 0xFEC4));
		letterForms.put(0x0638, new LetterForms(0xFEC5, 0xFEC6, 0xFEC7, 0xFEC8));
		letterForms.put(0x0639, new LetterForms(0xFEC9, 0xFECA, 0xFECB, 0xFECC));
		letterForms.put(0x063A, new LetterForms(0xFECD, 0xFECE, 0xFECF, 0xFED0));
		letterForms.put(0x0641, new LetterForms(0xFED1, 0xFED2, 0xFED3, 0xFED4));
		letterForms.put(0x0642, new LetterForms(0xFED5, 0xFED6, 0xFED7, 0xFED8));
		letterForms.put(0x0643, new LetterForms(0xFED9, 0xFEDA, 0xFEDB, 0xFEDC));
		letterForms.put(0x0644, new LetterForms(0xFEDD, 0xFEDE, 0xFEDF, 0xFEE0));
		letterForms.put(0x0645, new LetterForms(0xFEE1, 0xFEE2, 0xFEE3, 0xFEE4));
		letterForms.put(0x0646, new LetterForms(0xFEE5, 0xFEE6, 0xFEE7, 0xFEE8));
		letterForms.put(0x0647, new LetterForms(0xFEE9, 0xFEEA, 0xFEEB, 0xFEEC));
		letterForms.put(0x0648, new LetterForms(0xFEED, 0xFEEE));
		// ى
		letterForms.put(0x0649, new LetterForms(0xFEEF, 0xFEF0));
		letterForms.put(0x064A, new LetterForms(0xFEF1, 0xFEF2, 0xFEF3, 0xFEF4));
		// لا ligatures
		letterForms.put(0xFEF5, new LetterForms(0xFEF5, 0xFEF6));
		// Ligatures are keyed by their own isolated code, the same characters the first pass
		// emits, so the second pass can give them a final form after a joining letter.
		letterForms.put(0xFEF7, new LetterForms(0xFEF7, 0xFEF8));
		letterForms.put(0xFEF9, new LetterForms(0xFEF9, 0xFEFA));
		letterForms.put(0xFEFB, new LetterForms(0xFEFB, 0xFEFC));
	}

	/**
	 * A null argument throws NullPointerException, and an empty string returns an empty string.
	 * Characters missing from the table pass through unchanged, so spaces, digits and Latin
	 * letters survive.
	 */
	public String shape(String letters) {
		StringBuilder tempWithLA = new StringBuilder();
		boolean laFound = false;
		for (int i = 0; i < letters.length(); i++) {
			// Set when the previous step merged lam with this alef, which is skipped because the
			// ligature already stands for it.
			if (laFound) {
				laFound = false;
			} else {
				if (letters.charAt(i) == 0x0644) {
					// A lam at the very end has no following alef to merge with and is copied as
					// is.
					if (i + 1 > letters.length() - 1) {
						tempWithLA.append(letters.charAt(i));
					} else {
						// For example, 0x0644 followed by 0x0627 becomes the single character
						// 0xFEFB, and the string shrinks by one.
						if (letters.charAt(i + 1) == 0x0622) {

							tempWithLA.append((char) 0xFEF5);
							laFound = true;
						} else if (letters.charAt(i + 1) == 0x0623) {

							tempWithLA.append((char) 0xFEF7);
							laFound = true;
						} else if (letters.charAt(i + 1) == 0x0625) {

							tempWithLA.append((char) 0xFEF9);
							laFound = true;
						} else if (letters.charAt(i + 1) == 0x0627) {

							tempWithLA.append((char) 0xFEFB);
							laFound = true;
						} else {
							tempWithLA.append(letters.charAt(i));
						}

					}
				} else {
					tempWithLA.append(letters.charAt(i));
				}
			}
		}
		String input = tempWithLA.toString();
		StringBuilder finalWord = new StringBuilder();
		boolean previous = false;
		boolean next = false;
		// Second pass. previous means the character before connects to this one, and next means
		// some character follows in the same word.
		for (int i = 0; i < input.length(); i++) {
			int letterCode = input.charAt(i);
			if (letterForms.containsKey(letterCode)) {
				LetterForms forms = letterForms.get(letterCode);
				if (i == 0) {
					previous = false;
				} else if (input.charAt(i - 1) == ' ') {
					previous = false;
				} else if ((input.charAt(i - 1) >= '\uFEF5' && input.charAt(i - 1) <= '\uFEFC')) {
					previous = false;
				}
				// letters that do not join to the following letter
				else if (input.charAt(i - 1) == 0x0627 || input.charAt(i - 1) == 0x0625 || input.charAt(i - 1) == 0x0623 || input.charAt(i - 1) == 0x0624 || input.charAt(i - 1) == 0x0622
						|| input.charAt(i - 1) == 0x0621 || input.charAt(i - 1) == 0x0629 || input.charAt(i - 1) == 0x062F || input.charAt(i - 1) == 0x0630 || input.charAt(i - 1) == 0x0631
						|| input.charAt(i - 1) == 0x0632 || input.charAt(i - 1) == 0x0648) {
					previous = false;
				} else {
					// Any other preceding character counts as joining, including one absent from
					// the table such as a digit.
					previous = true;
				}
				// Only the string end and spaces end a run here. A non-joining letter still comes
				// out right because its initial and medial forms equal its isolated and final
				// ones.
				if (i == input.length() - 1) {
					next = false;
				} else if (input.charAt(i + 1) == ' ') {
					next = false;
				} else {
					next = true;
				}

				// Example: 0x0628 between two joining letters takes medial 0xFE92. After 0x0627
				// and before another letter, previous is false and next is true, so it takes
				// initial 0xFE91.
				if (previous && next) {
					finalWord.append((char) forms.getMedialForm());
				} else if (previous && !next) {

					finalWord.append((char) forms.getFinalForm());
				} else if (!previous && next) {

					finalWord.append((char) forms.getInitialForm());
				} else if (!previous && !next) {
					finalWord.append((char) forms.getIsolatedForm());
				}
			} else {
				finalWord.append(input.charAt(i));
			}

		}
		return finalWord.toString();
	}

	/**
	 * Holds four presentation codes for one table key. shape narrows them to char, which keeps
	 * them intact because every table value lies between 0xFE80 and 0xFEFC.
	 */
	private class LetterForms {
		private int medialForm;
		private int initialForm;
		private int isolatedForm;
		private int finalForm;

		public LetterForms(int isolated, int fin) {
			setIsolatedForm(isolated);
			setFinalForm(fin);
			setInitialForm(isolated);
			setMedialForm(fin);
		}

		public LetterForms(int isolated, int fin, int initial, int medial) {
			setIsolatedForm(isolated);
			setFinalForm(fin);
			setInitialForm(initial);
			setMedialForm(medial);
		}

		public int getMedialForm() {
			return medialForm;
		}

		public void setMedialForm(int medialForm) {
			this.medialForm = medialForm;
		}

		public int getInitialForm() {
			return initialForm;
		}

		public void setInitialForm(int initialForm) {
			this.initialForm = initialForm;
		}

		public int getIsolatedForm() {
			return isolatedForm;
		}

		public void setIsolatedForm(int isolatedForm) {
			this.isolatedForm = isolatedForm;
		}

		public int getFinalForm() {
			return finalForm;
		}

		public void setFinalForm(int finalForm) {
			this.finalForm = finalForm;
		}

	}
}
