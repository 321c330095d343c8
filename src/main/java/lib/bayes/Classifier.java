package lib.bayes;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Small naive Bayes spam classifier: word counts per class, then per-word spam probabilities
 * (Graham's "A Plan for Spam"), combined over the 15 most telling words of a text.
 */
public class Classifier {
    private final Map<String, int[]> counts = new HashMap<>();
    private final Map<String, Double> probabilities = new HashMap<>();
    private int spamTexts;
    private int hamTexts;

    public void reset() {
        counts.clear();
        probabilities.clear();
        spamTexts = 0;
        hamTexts = 0;
    }

    public void learnSpam(Reader reader) throws IOException {
        learn(reader, 0);
        spamTexts++;
    }

    public void learnHam(Reader reader) throws IOException {
        learn(reader, 1);
        hamTexts++;
    }

    private void learn(Reader reader, int kind) throws IOException {
        for (String word : words(reader)) {
            counts.computeIfAbsent(word, w -> new int[2])[kind]++;
        }
    }

    /** Turns the counts into word probabilities; an empty class counts as never containing the word. */
    public void finishTraining() {
        probabilities.clear();
        for (Map.Entry<String, int[]> e : counts.entrySet()) {
            int bad = e.getValue()[0];
            int good = 2 * e.getValue()[1];
            if (bad + good < 5) {
                continue;
            }
            double pBad = spamTexts == 0 ? 0 : Math.min(1.0, (double) bad / spamTexts);
            double pGood = hamTexts == 0 ? 0 : Math.min(1.0, (double) good / hamTexts);
            probabilities.put(e.getKey(), Math.max(0.01, Math.min(0.99, pBad / (pBad + pGood))));
        }
    }

    /** Probability in 0..1 that the text is spam; unknown words count 0.4, no words gives 0.5. */
    public double score(Reader reader) throws IOException {
        List<Double> ps = new ArrayList<>();
        for (String word : new HashSet<>(words(reader))) {
            ps.add(probabilities.getOrDefault(word, 0.4));
        }
        ps.sort((a, b) -> Double.compare(Math.abs(b - 0.5), Math.abs(a - 0.5)));
        double spam = 1;
        double ham = 1;
        for (double p : ps.subList(0, Math.min(15, ps.size()))) {
            spam *= p;
            ham *= 1 - p;
        }
        return spam / (spam + ham);
    }

    private static List<String> words(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        for (int n; (n = reader.read(buf)) > 0; ) {
            sb.append(buf, 0, n);
        }
        List<String> words = new ArrayList<>();
        for (String w : sb.toString().toLowerCase().split("[^\\p{L}\\p{N}'$!-]+")) {
            if (w.length() > 1) {
                words.add(w);
            }
        }
        return words;
    }
}
