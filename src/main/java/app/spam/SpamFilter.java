/*
 * Decides whether notification text is spam in two ways: a trained text classifier gives a score,
 * and four fixed keyword lists give a numeric category. reloadKeywords resets the classifier and
 * feeds it a set of built-in sample texts as spam. It then reads every row of the notifications
 * provider once, learns rows with spam_status 4 as ham and rows with 8 as spam, finishes training
 * and builds the keyword tries. getSpamCategory runs that reload lazily on first use, and
 * refreshIfChanged reruns it whenever the number of labelled rows differs from the number recorded
 * at the last reload. The static script checks and the sender check keep no state of their own.
 */
package app.spam;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import app.logging.Logger;
import app.provider.ProviderUris;
import lib.crypto.StringCrypto;
import lib.bayes.Classifier;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Collection;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;

/**
 * Owns one classifier and one keyword matcher per instance. Both are rebuilt together by
 * reloadKeywords, so a reload always replaces the keyword tries and the learned statistics at the
 * same time. Nothing here is synchronized, so concurrent calls to reloadKeywords and scoreText or
 * getSpamCategory would share the same classifier and matcher fields without any coordination.
 */
public class SpamFilter {

    /**
     * Tag passed both to the Android Log call in loadBakedSpam and to the Logger calls made for
     * each keyword hit in KeywordMatcher.countMatches.
     */
    private static final String LOG_TAG = "c.e.a.v0.b";
    /**
     * Created once per filter and never replaced. reloadKeywords clears it with reset before
     * retraining, so statistics never pile up across reloads, and scoreText reads whatever it last
     * learned.
     */
    private final Classifier classifier = new Classifier();
    /**
     * Used for the content resolver queries, for the default shared preferences that hold the
     * sensitivity threshold, for StringCrypto decryption and for the known-address lookup in
     * isSenderBlocked.
     */
    private final Context context;
    /**
     * Count of provider rows whose spam_status is 4 or 8, recorded at the last reload and again by
     * refreshIfChanged. It starts at 0, so when the provider has no labelled rows the first
     * refreshIfChanged sees 0 against 0 and triggers no training.
     */
    private int lastSpamCount = 0;
    /**
     * Null until a reload gets as far as building it, or until getSpamCategory builds one as a
     * fallback. A non-null matcher is never cleared, only replaced by the next successful reload.
     */
    private KeywordMatcher matcher;

    /**
     * Does no training or querying. The first getSpamCategory call or an explicit reloadKeywords
     * call does the expensive work, and scoreText before then scores against an untrained
     * classifier.
     */
    public SpamFilter(Context context) {
        this.context = context;
    }

    // Seeds the classifier with built-in sample texts; stops at the first read error.
    private void loadBakedSpam() {
        // One variable is reused for every sample. Each assignment opens a new StringReader, and
        // the finally block after each learn call closes it before the next assignment overwrites
        // the reference.
        Reader reader;
        Log.i(LOG_TAG, "Adding baked spam");
        // This single try surrounds the whole loop, so an IOException from any learnSpam call
        // skips every later sample and every remaining round. The inner finally blocks still close
        // the current reader first.
        try {
            // Runs five rounds, and each round feeds the same twelve sample texts, so a run with
            // no errors makes sixty learnSpam calls. For example, after round three an exception
            // in the fourth sample of round four leaves 3 × 12 + 3 = 39 texts learned.
            for (int i=0; i<5; i++) {
                // First sample of the round. Every sample is wrapped in a StringReader because the
                // classifier's learn methods take a Reader rather than a String.
                reader = new StringReader("An open letter is a letter that is intended to be read by a wide audience, or a letter intended for an individual, but that is nonetheless widely distributed intentionally.[1]\n" +
                        "\n" +
                        "Open letters usually take the form of a letter addressed to an individual but provided to the public through newspapers and other media, such as a letter to the editor or blog.[2] Especially common are critical open letters addressed to political leaders.\n" +
                        "\n" +
                        "Currently there are very few sites solely specialising in publishing open letters. However, there are community sites where visitors can publish their own letters and promote them to a wider audience.[3] Sociological or historical research on open letters are also not found, although sociologists and historians have written open letters.[4] Recently, a professor of anthropology at Vidyasagar University in India has written a comprehensive article on open letter.[5]\n" +
                        "\n" +
                        "Letters patent are another form of open letter in which a legal document is both mailed to a person by the government, and publicized so that all are made aware of it. Open letters can also be addressed directly to a group rather than any individual.");
                // The try has no catch of its own. An IOException from learnSpam runs the finally
                // and then escapes to the outer catch, which ends all baked training.
                try {
                    // Adds the text to the spam side of the classifier. How it tokenizes the text
                    // is up to Classifier, which is not defined in this document.
                    classifier.learnSpam(reader);
                } finally {
                    // Reader.close declares IOException, so the close needs its own try even for a
                    // StringReader. Keeping this catch local stops a close failure from being
                    // mistaken for a training failure.
                    try {
                        reader.close();
                    } catch (IOException e) {
                        // A close failure is only printed, and training goes on with the next
                        // sample.
                        e.printStackTrace();
                    }
                }
                // Second sample of the round, a long personal letter learned as spam the same way
                // as the first.
                reader = new StringReader("Hi babe, I don't know why I am writing this, because I really hope that this letter never gets to you, because if it does that means I am dead. It also means I never had time to show you just how much I really did love you.\n" +
                        "You have shown me what love is and what it feels like to be loved. Every time you kissed me and our lips touched so softly, I could feel it. I got the same magical feeling as our first kiss. I could feel it when our hearts get so close they are beating as one.\n" +
                        "You are the beat of my heart, the soul in my body; you are me, because without you I am nothing. I love you, Helen, you are my girlfriend, my fiancée and my best friend.\n" +
                        "You are the person I know I could turn to when I needed help - you are the person I looked at when I needed to smile and you are the person I went to when I needed a hug. When I am away, it is like I have left my soul at your side.\n" +
                        "You have shown me how to live and you have shown me how to be truly happy. I want you to know that every time I smile, you have put it there. You make me smile when others can't, you make me feel warm when I am cold.\n" +
                        "You have shown me so much love and so much more. I want you to know how much you mean to me. You are my whole world and I love you with all my heart. You are my happiness.\n" +
                        "Every night I spent away I had a photo of you on my headboard. Each night I would go to bed, kiss my fingers then touch your face.\n" +
                        "I put the photo over my bed so you could look over me as I slept. Well, now it is my turn to look over you as you sleep and keep you safe in your dreams. I will always be looking over you to make sure you're safe.\n" +
                        "Helen, I want to say something and I mean this more than I ever did before. You were the love of my life, the girl of my dreams. Just because I have passed away does not mean I am not with you. I'll always be there looking over you, keeping you safe.\n" +
                        "So whenever you feel lonely, just close your eyes and I'll be there, right by your side.\n" +
                        "Love always and for ever, Lee\n");
                // Same learn-then-close pattern as the first sample. The close runs before any
                // exception reaches the outer handler.
                try {
                    classifier.learnSpam(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Third sample, one long paragraph with embedded escaped quotes. It is taken whole
                // as a single document.
                reader = new StringReader("Several prominent academic mathematicians want to sever ties with police departments across the U.S., according to a letter submitted to Notices of the American Mathematical Society on June 15. The letter arrived weeks after widespread protests against police brutality, and has inspired over 1,500 other researchers to join the boycott.These mathematicians are urging fellow researchers to stop all work related to predictive policing software, which broadly includes any data analytics tools that use historical data to help forecast future crime, potential offenders, and victims. The technology is supposed to use probability to help police departments tailor their neighborhood coverage so it puts officers in the right place at the right time.\"Given the structural racism and brutality in U.S. policing, we do not believe that mathematicians should be collaborating with police departments in this manner,\" the authors write in the letter. \"It is simply too easy to create a 'scientific' veneer for racism. Please join us in committing to not collaborating with police. It is, at this moment, the very least we can do as a community.\"Some of the mathematicians include Cathy O'Neil, author of the popular book Weapons of Math Destruction, which outlines the very algorithmic bias that the letter rallies against. There's also Federico Ardila, a Colombian mathematician currently teaching at San Francisco State University, who is known for his work to diversify the field of mathematics.\n" +
                        "\"This is a moment where many of us have become aware of realities that have existed for a very long time,\" says Jayadev Athreya, associate professor at the University of Washington's Department of Mathematics who signed the letter, told Popular Mechanics. \"And many of us felt that it was very important to make a clear statement about where we, as mathematicians, stand on these issues.\"");
                try {
                    // Learned as spam; an IOException here skips the rest of this round and all
                    // later rounds.
                    classifier.learnSpam(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Fourth sample, a multi-paragraph article with blank lines between paragraphs.
                // The newlines are part of the text the classifier reads.
                reader = new StringReader("The River Thames has some of the highest recorded levels of microplastics for any river in the world.\n" +
                        "\n" +
                        "Scientists have estimated that 94,000 microplastics per second flow down the river in places.\n" +
                        "\n" +
                        "The quantity exceeds that measured in other European rivers, such as the Danube and Rhine.\n" +
                        "\n" +
                        "Tiny bits of plastic have been found inside the bodies of crabs living in the Thames.\n" +
                        "\n" +
                        "And wet wipes flushed down the toilet are accumulating in large numbers on the shoreline.\n" +
                        "\n" +
                        "Researchers at Royal Holloway, University of London, are calling for stricter regulations on the labelling and disposal of plastic products.\n" +
                        "\n" +
                        "They warn that careless disposal of plastic gloves and masks during the coronavirus pandemic might make the problem of plastic pollution worse.\n" +
                        "\n" +
                        "\"Taken together these studies show how many different types of plastic, from microplastics in the water through to larger items of debris physically altering the foreshore, can potentially affect a wide range of organisms in the River Thames,\" said Prof Dave Morritt from Royal Holloway.\n" +
                        "\n" +
                        "\"The increased use of single-use plastic items, and the inappropriate disposal of such items, including masks and gloves, along with plastic-containing cleaning products, during the current Covid-19 pandemic, may well exacerbate this problem.\"\n" +
                        "\n" +
                        "The scientists point out that the Thames is cleaner than it used to be with respect to some pollutants, such as trace metals.\n" +
                        "\n" +
                        "What plastics were found in the River?\n" +
                        "Many forms of microplastics were found in the Thames, including glitter, microbeads from cosmetics and plastic fragments from larger items.\n" +
                        "\n" +
                        "The bulk of the microplastics came from the break-down of large plastics, with food packaging thought to be a significant source.\n" +
                        "\n" +
                        "\"Flushable\" wet wipes were found in high abundance on the shoreline forming \"wet wipe reefs\".\n" +
                        "\n" +
                        "Study researcher, Katherine McCoy, said, \"Our study shows that stricter regulations are needed for the labelling and disposal of these products. There is great scope to further research the impacts of microplastics and indeed microfibres on Thames organisms.\"\n" +
                        "\n" +
                        "Image copyrightGETTY IMAGES\n" +
                        "Image caption\n" +
                        "Plastic lining the shore at the Thames Estuary in Kent\n" +
                        "Where does the plastic come from?\n" +
                        "Fibres from washing machine outflows and potentially from sewage outfalls, plus fragments from the breakup of larger plastics, such as packaging items and bottles, which are washed into the river.\n" +
                        "\n" +
                        "Katharine Rowley of Royal Holloway said it's unclear why there's such a high density of plastic in the River Thames, but called for people to think about the plastic they use and throw away.\n" +
                        "\n" +
                        "\"People can make much more of a difference than they might think,\" she said.\n" +
                        "\n" +
                        "What is the plastic doing to wildlife in the river?\n" +
                        "Some animals living in the river are ingesting microplastics, including two species of crab.\n" +
                        "\n" +
                        "Crabs contained tangled plastic in their stomachs, including fibres and microplastics from sanitary pads, balloons, elastic bands and carrier bags.\n" +
                        "\n" +
                        "Seeking the 'plastic score' of the food on our plates\n" +
                        "Birds 'ingesting hundreds of bits of plastic a day'\n" +
                        "Microplastics are 'littering' riverbeds.\n" +
                        "\"Upon bringing these crabs back to the labs at Natural History Museum, it was shocking to find that they were full of plastic,\" said study researcher, Alex McGoran.\n" +
                        "\n" +
                        "\"Tangles of plastic were particularly prevalent in the invasive Chinese mitten crab and we still don't fully understand the reason for this.\"\n" +
                        "\n" +
                        "Clams near the wet wipe \"reefs\" contained synthetic polymers, some of which may have originated from the wet wipes and other pollutants found on the site such as sanitary items.\n" +
                        "\n" +
                        "How do the findings compare with other rivers?\n" +
                        "Much of the work on microplastics has been carried out in seas and oceans rather than rivers.\n" +
                        "\n" +
                        "By comparison, the Thames has higher quantities of microplastics than levels recorded in the Rhine in Germany, the Danube in Romania, the River Po in Italy and the Chicago River in the US.\n" +
                        "\n" +
                        "However, levels appear lower than those reported for China's Yangzte river.\n" +
                        "\n" +
                        "Other scientists previously tested river sediments at 40 sites throughout Greater Manchester and found \"microplastics everywhere\".\n" +
                        "\n" +
                        "The latest research was carried out in collaboration with the Natural History Museum and Zoological Society, London.\n" +
                        "\n" +
                        "Dr Paul Clark of the Natural History Museum said, \"What our students have shown in this collaboration is that although the Thames is certainly cleaner with regards some chemical pollutants, eg. heavy metals, the River is severely polluted with plastic. And once again our wildlife is threatened.\"\n" +
                        "\n" +
                        "The research is reported in two papers in Environmental Pollution and in one paper in Science of the Total Environment.");
                try {
                    // Learned as spam like the samples before it.
                    classifier.learnSpam(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Fifth sample, another multi-paragraph article fed unchanged.
                reader = new StringReader("Polar bears will be wiped out by the end of the century unless more is done to tackle climate change, a study predicts.\n" +
                        "\n" +
                        "Scientists say some populations have already reached their survival limits as the Arctic sea ice shrinks.\n" +
                        "\n" +
                        "The carnivores rely on the sea ice of the Arctic Ocean to hunt for seals.\n" +
                        "\n" +
                        "As the ice breaks up, the animals are forced to roam for long distances or on to shore, where they struggle to find food and feed their cubs.\n" +
                        "\n" +
                        "The bear has become the \"poster child of climate change\", said Dr Peter Molnar of the University of Toronto in Ontario, Canada.\n" +
                        "\n" +
                        "\"Polar bears are already sitting at the top of the world; if the ice goes, they have no place to go,\" he said.\n" +
                        "\n" +
                        "Polar bears are listed as vulnerable to extinction by the International Union for Conservation of Nature (IUCN), with climate change a key factor in their decline.\n" +
                        "\n" +
                        "Image copyrightPOLAR BEAR INTERNATIONAL\n" +
                        "Image caption\n" +
                        "Female polar bears need to store sufficient fat to feed their cubs\n" +
                        "Studies show that declining sea ice is likely to decrease polar bear numbers, perhaps substantially. The new study, published in Nature Climate Change, puts a timeline on when that might happen.\n" +
                        "\n" +
                        "Polar bears 'running out of food'\n" +
                        "DNA reveals polar bear's ancient origins\n" +
                        "Polar bears fail to adapt to lack of food in warmer Arctic\n" +
                        "By modelling the energy use of polar bears, the researchers were able to calculate their endurance limits.\n" +
                        "\n" +
                        "Dr Steven Amstrup, chief scientist of Polar Bears International, who was also involved in the study, told BBC News: \"What we've shown is that, first, we'll lose the survival of cubs, so cubs will be born but the females won't have enough body fat to produce milk to bring them along through the ice-free season.\n" +
                        "\n" +
                        "\"Any of us know that we can only go without food for so long,\" he added, \"that's a biological reality for all species\".\n" +
                        "\n" +
                        "Image copyrightBJ KIRSCHHOFFER\n" +
                        "Image caption\n" +
                        "Polar bears rely on sea ice to catch their prey\n" +
                        "The researchers were also able to predict when these thresholds will be reached in different parts of the Arctic. This may have already happened in some areas where polar bears live, they said.\n" +
                        "\n" +
                        "\"Showing how imminent the threat is for different polar bear populations is another reminder that we must act now to head off the worst of future problems faced by us all,\" said Dr Amstrup.\n" +
                        "\n" +
                        "\"The trajectory we're on now is not a good one, but if society gets its act together, we have time to save polar bears. And if we do, we will benefit the rest of life on Earth, including ourselves.\"\n" +
                        "\n" +
                        "Under a high greenhouse gas emissions scenario, it's likely that all but a few polar bear populations will collapse by 2100, the study found. And even if moderate emissions reduction targets are achieved, several populations will disappear.\n" +
                        "\n" +
                        "The findings match previous projections that polar bears are likely to persist to 2100 only in a few populations very far north if climate change continues unabated.\n" +
                        "\n" +
                        "Image copyrightPOLAR BEARS INTERNATIONAL\n" +
                        "Sea ice is frozen seawater that floats on the ocean surface, forming and melting with the polar seasons. Some persists year after year in the Arctic, providing vital habitat for wildlife such as polar bears, seals, and walruses.\n" +
                        "\n" +
                        "Sea ice that stays in the Arctic for longer than a year has been declining at a rate of about 13% per decade since satellite records began in the late 1970s.\n" +
                        "\n" +
                        "Follow Helen on Twitter.");
                try {
                    // Same learn call; the finally below closes this reader whether or not
                    // learning succeeds.
                    classifier.learnSpam(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Sixth sample. Its non-ASCII currency sign is passed through to the classifier as
                // is.
                reader = new StringReader("The MoD has given a more-than £500m contract to Airbus UK to build and launch a new military satellite.\n" +
                        "\n" +
                        "The spacecraft will slot into the existing constellation of secure communications platforms called Skynet, which has gone through five iterations since its inception in 1969.\n" +
                        "\n" +
                        "Skynet-6A is due for launch in 2025.\n" +
                        "\n" +
                        "It represents something of a gap-filler while the MoD seeks to put in place a new, long-term communications capability for British forces.\n" +
                        "\n" +
                        "This major overhaul will affect how troops on the ground, fighters in the air, and ships at sea stay in contact with each other and their command structures.\n" +
                        "\n" +
                        "OneWeb sale to UK-Bharti group gets court approval\n" +
                        "Giant space chamber installed in Oxfordshire\n" +
                        "UK industry loses out in European satellite bids\n" +
                        "Airbus runs the current satellite communications service under a Private Finance Initiative it signed with the ministry in 2003. This PFI included the provision of four series-5 spacecraft (A, B, C and D), the first of which has now reached an age where its performance might be expected to degrade.\n" +
                        "\n" +
                        "\"The first satellite in this series, Skynet-5A, had a predicted end point to its design and fuel life and now needs replacing. It's essential therefore that we get another satellite up there to ensure continuous service,\" Richard Franklin, the Airbus Defence and Space UK managing director, told BBC News.\n" +
                        "\n" +
                        "Image copyrightSTFC/RAL SPACE\n" +
                        "Image caption\n" +
                        "Skynet-6A will require new testing facilities just installed in Harwell, Oxfordshire\n" +
                        "6A will match the very best modern telecommunications satellites - on which the world depends for much of its telephone, TV, and internet traffic - but will be specially prepared for military use. This means its systems will have to be \"hardened\" to resist any attempts to disable or take control of them, or to eavesdrop on the sensitive traffic passing through the satellite.\n" +
                        "\n" +
                        "Weighing about 5-6 tonnes, 6A will be an all-electric spacecraft; that is, it will rely on ion thrusters to achieve and maintain its orbit after launch.\n" +
                        "\n" +
                        "The satellite will be built at the Airbus factories in Stevenage and Portsmouth, and tested in the new, giant thermal-vacuum chamber that's just been installed at the Rutherford Appleton Laboratory in Oxfordshire.\n" +
                        "\n" +
                        "The contract demands Airbus also organise the rocket that will put the satellite in a geostationary orbit some 36,000km above the equator.\n" +
                        "\n" +
                        "Under the terms of its PFI, Airbus owns and operates the existing Skynet satellites, and sells a complete communications service to the MoD.\n" +
                        "\n" +
                        "Skynet-6A, however, marks a movement away from this model. The ministry will retain ownership of the satellite. Who gets to operate it long-term in orbit is now the topic of supreme importance to the British space sector.\n" +
                        "\n" +
                        "The Airbus PFI comes to an end in August 2022, and the MoD has initiated a competition to find the next service provider, a programme that's been dubbed the Skynet 6 Service Delivery Wrap. Four consortia are vying for this role. The four groups are led by Airbus, Babcock, BT and Serco.\n" +
                        "\n" +
                        "These companies also have their eye on an even bigger prize - a programme of provision the ministry is calling Enduring Capability, which will take British forces' communications infrastructure into the 2040s.\n" +
                        "\n" +
                        "This amounts to a full modernisation project that will be worth billions to UK industry.\n" +
                        "\n" +
                        "\"For UK space, this could not be more important,\" said Mr Franklin. \"It will support literally thousands of jobs, not just in large companies like Airbus but in a huge supply chain that includes hundreds of SMEs.\"");
                try {
                    // Learned as spam; each of the five rounds repeats this call with the same
                    // text.
                    classifier.learnSpam(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Seventh sample. It contains typographic apostrophes and a dash outside ASCII,
                // which reach the classifier unchanged.
                reader = new StringReader("UK households and businesses produce 1.45 million tonnes of electrical waste each year, research shows.\n" +
                        "\n" +
                        "The e-waste research organisation Material Focus calculates that at least 500,000 tonnes of the waste were thrown away, stolen or hoarded.\n" +
                        "\n" +
                        "Its latest study suggests un-recycled household electricals cost the UK over £370m a year in lost materials like gold, copper, aluminium and steel.\n" +
                        "\n" +
                        "This is important because mining the metals leads to pollution.\n" +
                        "\n" +
                        "It also harms wildlife and fuels climate change.\n" +
                        "\n" +
                        "Material Focus has a postcode locator for people to find their nearest e-waste recycling point for items such as toasters and old cables.\n" +
                        "\n" +
                        "Can we fix our way out of the e-waste problem?\n" +
                        "What about my photos?\n" +
                        "The report says many people hang on to old laptops and phones because they hold photos or sensitive data.\n" +
                        "\n" +
                        "It suggests one answer is to ask mobile phone shops to transfer data and return old phones to factory settings in front of you.\n" +
                        "\n" +
                        "Reputable repair shops could also wipe data for you – at a price. Some charity shops will also take e-waste such as phones.\n" +
                        "\n" +
                        "There will be another option from January, when a new rule means you’ll be able to hand back to any major shop an aged kettle, say, or toaster when you buy a new one. Some stores offer this already.\n" +
                        "\n" +
                        "The increase in electrical waste has been relentless as the population has grown and new consumer electronics reach the market.\n" +
                        "\n" +
                        "Many of the new purchases are not replacements for existing kit, but innovative consumer goods that weren’t available previously, such as smart speakers");
                try {
                    // Learned as spam.
                    classifier.learnSpam(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Eighth sample, an article with many quoted passages; the escaped quotes stay in
                // the text.
                reader = new StringReader("The UK government is \"playing catch-up\" when it comes to tackling Russian interference in elections, says the Intelligence and Security Committee.\n" +
                        "\n" +
                        "The ISC's long-awaited report said Russian influence in the UK was \"the new normal\" and called for \"immediate action\" to help tackle the threat.\n" +
                        "\n" +
                        "But the committee said the government \"actively avoided\" looking for interference during the EU referendum.\n" +
                        "\n" +
                        "It also said there was \"no reason\" for the report's publication to be delayed.\n" +
                        "\n" +
                        "Downing Street was accused of holding back the committee's report ahead of December's UK election - which it has denied.\n" +
                        "\n" +
                        "But speaking at a press conference to launch the report, one of the ISC's committee members, Kevan Jones, criticised the prime minister for not signing it off sooner, saying there was \"no reason for delay\".\n" +
                        "\n" +
                        "The ISC's inquiry covers a number of topics, including disinformation campaigns, cyber tactics and Russian expatriates in the UK - saying the UK was a \"top target\" for the state.\n" +
                        "\n" +
                        "But much of the \"highly sensitive\" detail will not be published due to fears Russia could use the evidence to threaten the UK.\n" +
                        "\n" +
                        "LIVE: Russia threat report published\n" +
                        "Russians sought to meddle in UK election – Raab\n" +
                        "The mystery of the Russia report\n" +
                        "The report said the UK was \"clearly a target\" for disinformation campaigns around its elections, but the issue was described as a \"hot potato\" - with no one organisation taking a lead to tackle it.\n" +
                        "\n" +
                        "ISC committee member Stewart Hosie said no-one in Government wanted to touch the issue of Russian interference with a \"10-foot pole\" and no-one knew if Russia had tried to interfere with the 2016 EU referendum \"because they did not want to know\".\n" +
                        "\n" +
                        "Mr Hosie told reporters: \"There has been no assessment of Russian interference in the EU referendum and this goes back to nobody wanting to touch the issue with a 10-foot pole.\n" +
                        "\n" +
                        "\"This is in stark contrast to the US response to reported interference in the 2016 presidential election.\n" +
                        "\n" +
                        "\"There should have been an assessment of Russian interference in the EU referendum and there must now be one, and the public must be told the results of that assessment.\"\n" +
                        "\n" +
                        "The report also said there had been \"credible open source commentary\" suggesting Russian tried to influence the Scottish independence referendum in 2014.\n" +
                        "\n" +
                        "Committee member Mr Jones said the government had \"let us down\" by not looking into these accounts.\n" +
                        "\n" +
                        "Analysis by Gordon Corera, BBC Security Correspondent\n" +
                        "This report may not be what some expected, but it is still damning.\n" +
                        "\n" +
                        "Many expected the committee to have answered the question of whether there was interference in political events like Brexit.\n" +
                        "\n" +
                        "Instead, it says the problem was the government and the spy agencies have failed to have even look at this question.\n" +
                        "\n" +
                        "British intelligence has, at least in recent years, been reluctant to get involved in anything that looks \"political\" and treated the issue of trying to protect democracy like a \"hot potato\".\n" +
                        "\n" +
                        "But ultimately it's the government that the committee blames.\n" +
                        "\n" +
                        "More broadly, there are serious questions about the failure of the UK to confront the spread of Russian money and influence over a long period.\n" +
                        "\n" +
                        "And there is an urgent call for new legislation to deal with an ongoing challenge.");
                try {
                    // Learned as spam; the close in the following finally runs before the next
                    // sample's reader is created.
                    classifier.learnSpam(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Ninth and longest sample. Being a single StringReader, it is read in full by one
                // learn call.
                reader = new StringReader("ith its eclectic mix of viral dance crazes and lip-sync comedy sketches, TikTok has become a phenomenon among young people.\n" +
                        "\n" +
                        "But with strong links to China, it's the latest company to come under attack as tensions between President Xi's China and President Trump's US rise.\n" +
                        "\n" +
                        "The US and Australia are considering banning the app and India has already taken it off app stores.\n" +
                        "\n" +
                        "What is TikTok?\n" +
                        "TikTok is a free app like a short-form version of YouTube. Users can post videos up to one minute long and choose from a huge database of songs and filters.\n" +
                        "\n" +
                        "Comedy clips and movie quotes are also on offer for users to lip-sync to.\n" +
                        "\n" +
                        "\n" +
                        "Media captionWATCH: Will TikTok be banned?\n" +
                        "Once a user gets more than 1,000 followers, they can also broadcast live to their fans and accept digital gifts which can be exchanged for money.\n" +
                        "\n" +
                        "The app displays both videos by people a user follows and, more prominently, content that the app chooses based on what they have watched before.\n" +
                        "\n" +
                        "Private messaging is also available between users.\n" +
                        "\n" +
                        "How big is it?\n" +
                        "Since early 2019 the app has regularly appeared near the top of download charts.\n" +
                        "\n" +
                        "The pandemic lockdowns have also been credited with sparking a surge in interest, propelling Tiktok and its sister app Douyin - which is available in mainland China - to an estimated two billion downloads worldwide, with about 800 million active users.\n" +
                        "\n" +
                        "Top 10 countries for TikTok downloads\n" +
                        "Millions of downloads\n" +
                        "\n" +
                        "Estimates based on downloads from Apple Store and Google Play and for Douyin in China\n" +
                        "Source: SensorTower\n" +
                        "The app has been downloaded by far the most often in India, but Delhi's ban means China is currently its top market, followed by the United States.\n" +
                        "\n" +
                        "What are TikTok's China links?\n" +
                        "TikTok started life as three different apps.\n" +
                        "\n" +
                        "Image copyrightGETTY IMAGES\n" +
                        "Image caption\n" +
                        "ByteDance's founder Zhang Yiming is China's tenth richest person, according to the Forbes Rich List\n" +
                        "The first was a US app called Musical.ly, which launched in 2014. In 2016, Chinese tech giant Bytedance launched a similar service in China called Douyin.\n" +
                        "\n" +
                        "ByteDance expanded globally under a different name - TikTok.\n" +
                        "\n" +
                        "In 2018 Bytedance purchased Musical.ly and folded it into its TikTok operation.\n" +
                        "\n" +
                        "Image copyrightBYTEDANCE\n" +
                        "Image caption\n" +
                        "Toutiao is one of China's most popular ways to get online news\n" +
                        "ByteDance has attempted to distance its app from its Chinese ownership, appointing former senior Disney executive Kevin Mayer as chief executive of TikTok.\n" +
                        "\n" +
                        "How much data does TikTok collect?\n" +
                        "TikTok collects a huge amount of data on its users including:\n" +
                        "\n" +
                        "what videos are watched and commented upon\n" +
                        "location data\n" +
                        "phone model and operating system used\n" +
                        "the keystroke rhythms people exhibit when they type.\n" +
                        "Some of the app's data collection has raised eyebrows, including the recent revelation that it was regularly reading the copy-and-paste clipboards of users.\n" +
                        "\n" +
                        "But this was also found to be the case for dozens of other apps including Reddit, LinkedIn, the New York Times and the BBC News app, and it does not appear that anything nefarious was going on.\n" +
                        "\n" +
                        "Much of TikTok's general collection is comparable to other data-hungry social networks such as Facebook. However, the UK's Information Commissioner's Office - a privacy watchdog - is currently investigating the app.\n" +
                        "\n" +
                        "Could China use TikTok to spy on people?\n" +
                        "US Secretary of State Mike Pompeo has alleged that TikTok users are at risk of their data ending up \"in the hands of the Chinese Communist Party\".\n" +
                        "\n" +
                        "TikTok has repeatedly insisted that data is collected and stored outside China.\n" +
                        "\n" +
                        "TikTok: We are not 'under the thumb' of China\n" +
                        "TikTok fined for mishandling child data in South Korea\n" +
                        "TikTok algorithm promoted anti-Semitic death camp meme\n" +
                        "\"The suggestion that we are in any way under the thumb of the Chinese government is completely and utterly false,\" Theo Bertram, TikTok's head of public policy for Europe, the Middle East and Africa, told the BBC.\n" +
                        "\n" +
                        "Image copyrightGETTY IMAGES\n" +
                        "However, like with Huawei, the arguments against TikTok seem to be based around the theoretical possibility of the Chinese government compelling ByteDance under local laws to hand over data on foreign users.\n" +
                        "\n" +
                        "The 2017 National Security Law in China compels any organisation or citizen to \"support, assist and co-operate with the state intelligence work\" in accordance with the law.\n" +
                        "\n" +
                        "Mr Bertram said that if TikTok was approached by the Chinese government, \"we would definitely say no to any request for data\".\n" +
                        "\n" +
                        "But ByteDance will be mindful about the consequences of displeasing the Communist Party.\n" +
                        "\n" +
                        "The company's own hugely popular news app called Toutiao was taken offline for 24 hours in 2017, according to the South China Morning Post, after the Beijing Internet Information Office said it had been spreading \"pornographic and vulgar content\".\n" +
                        "\n" +
                        "Refusing a direct order from the country's spymasters could also have consequences for the wider company and its leadership.\n" +
                        "\n" +
                        "Could TikTok be used for Chinese propaganda?\n" +
                        "Another concern is censorship.\n" +
                        "\n" +
                        "China has one of the most restricted internet spaces in the world, with its infamous Great Firewall blocking parts of the web for its citizens.\n" +
                        "\n" +
                        "Last year, the Guardian reported that TikTok's staff and automated systems had enforced moderation rules that censored material deemed to be politically sensitive. Footage of Tiananmen Square protests and Tibetan independence demands were among the material said to have be banned or restricted.\n" +
                        "\n" +
                        "Further reporting from the Washington Post, which talked to six former TikTok employees, said moderators in China had the final say on whether flagged videos were approved.\n" +
                        "\n" +
                        "ByteDance said the guidelines referred to had since been phased out.\n" +
                        "\n" +
                        "But some argue that its moderation culture may still be biased in favour of the Chinese state.");
                try {
                    // Learned as spam.
                    classifier.learnSpam(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Tenth sample, long paragraphs separated by single newlines.
                reader = new StringReader("(CNN)Donald Trump's sudden rediscovery of the pandemic, his endorsement of masks and the return of his notorious briefings suggest a belated realization that public scorn over his denial-plagued leadership could end his presidency.\n" +
                        "\n" +
                        "Trump suggested Monday that \"many people say\" that wearing a mask to prevent the spread of the disease is patriotic, in a tweet using ambiguous language that hinted at his discomfort over the reversal. The grudging move followed weeks of the President politicizing and undermining government advice on face coverings. Once he shared a tweet mocking his Democratic rival Joe Biden for wearing one.\n" +
                        "Trump also promised he'd return to front briefings on the government's response to the crisis on television as early as Tuesday, after weeks of trying to distract from fast climbing infection rates and attacking the science-based advice of government officials. No members of the White House's coronavirus task force -- including Drs. Anthony Fauci and Deborah Birx -- are currently expected to join Trump's Tuesday briefing, a person familiar with the plan told CNN, but cautioned that could change.\n" +
                        "Five months into the worst domestic crisis since World War II, and after his disastrous call to open up states that had not yet purged the disease sparked a surge of infections, the President may finally be understanding that his performance during the pandemic will be decisive in November's election. But his recent comments and the actions of his government also indicate a mostly cosmetic public relations attempt to convince the public he's in charge rather than a complete rethink of strategy as the virus rages out of control.\n" +
                        "Briefings will offer Trump a return to the television screens that he craves and likely not coincidentally will resume after he told supporters at the weekend that the worsening pandemic will keep him off the campaign trail for now.\n" +
                        "His reversal on masks could be positive if it convinces conservatives who see covering up as an infringement of their freedoms to take a step that could slow the spread. But his delay in acting may have irrevocably damaged public trust in government health recommendations and contributed to the wildfire spread of the disease, especially in western and southern states.\n" +
                        "The President is hardly leading here -- he's following the example of many Republican governors who broke with him on masks as the virus pulverized their states. There's also no guarantee that Trump's higher profile on the disease will reverse his political slide since the last round of the Trump Covid show ended after his testy, meandering appearances degenerated into open musing of whether ingesting disinfectant could cure the virus — making him look absurdly ill-suited to handle the situation.\n" +
                        "Several sources told CNN on Monday that aides, after seeing Trump's polling slide ahead of November's election, have spent considerable energy trying to convince him he needs to show leadership on the accelerating pandemic and to get ahead of the story.\n" +
                        "Trump's new briefings will be watched for signs that he is committed to leveling with the American people about the true nature of the challenge and that he's learned from and acknowledged his mistakes and offers true leadership.\n" +
                        "But he made clear Monday that his greatest concern was not rampant figures on new infections or a death toll of more than 140,000 Americans.\n" +
                        "When he unveiled the comeback of his briefings in the Oval Office alongside Republican congressional leaders, it was as though it was Sweeps week when TV networks preview new seasons of their top shows.\n" +
                        "\"We had very successful briefings. I was doing them, and we had a lot of people watching, record numbers watching. And in the history of cable television, television, there's never been anything like it,\" Trump said.\n" +
                        "The President implied that he would yet again paint a misleadingly positive vision of the pandemic, over-hyping good news on issues like treatments and vaccine developments rather than the discouraging reality of the situation. And as before, it seems likely that he will lay blame with others.\n" +
                        "\"I will be discussing, as I call it, the China virus, the China plague,\" Trump said Monday.\n" +
                        "Trump sees another chance to dominate the screen\n" +
                        "The President's decision to again make himself the face of the pandemic appears to represent a characteristic gut call that no one can present his case better than he can.\n" +
                        "If the President can limit skepticism about his handling of the virus in suburban areas that he is currently targeting with a searing law-and-order message, it's possible he could begin to improve his political fortunes. His reversal on masks comes amid increasing signs of frustration among Washington Republicans as Election Day approaches.\n" +
                        "It follows a torrent of polling suggesting that Trump is at risk of a thumping loss to former Vice President Joe Biden in November's election and that the public is despairing of his management of the virus as it marches across states like Texas, Florida and Arizona. In a Washington Post/ABC News poll at the weekend, Trump trailed the Democrat presumptive nominee by 20 points when voters were asked who would better handle the pandemic.\n" +
                        "Biden sought to capitalize on his advantage on Monday.\n" +
                        "\"He just seems to have given up. He's raised the white flag,\" Biden told a virtual fundraiser on Monday. \"Just ignoring the pandemic won't make it go away even though he thinks it.\"\n" +
                        "Trump sticks to same old falsehoods\n" +
                        "There is little evidence of that the administration has actually decided to change the way it is fighting the pandemic.\n" +
                        "In a contentious interview on Fox News Sunday, Trump repeated the untruth that the only reason the US is experiencing more cases is because it increased testing. The administration has clashed with Republican senators who want to fund a new testing and tracing scheme that could slow the spread of the virus.\n" +
                        "Trump's return to briefings also comes a week after White House officials sought to destroy the reputation of the government's top infectious disease specialist, Fauci, who unlike the President has been telling the truth that new outbreaks are not embers but a raging nationwide inferno.\n" +
                        "Fauci, however, appeared with Vice President Mike Pence on a coronavirus task force call with state governors and asked them to take recommended mitigation efforts to halt the spread of the disease.\n" +
                        "Suspicions that Trump will simply use a new round briefings to perpetuate his lies and false narratives on the pandemic are bolstered by his fresh claims that the United States leads the world in terms of mortality rates. In reality, the US one of the highest death rates from the coronavirus. It does better than the United Kingdom, Spain and Sweden but fares worse than several badly hit countries like Brazil, Mexico and Russia, according to Johns Hopkins University data.\n" +
                        "Perhaps the President will finally absorb such data and take a more serious approach. But the experience of his term so far suggests that he will vastly overstate optimistic data points -- he repeatedly predicted light at the end of the tunnel in his previous round of briefings, for instance. He also used the spotlight to promote what he billed as game changer treatments like hydroxychloroquine, which turned out to be ineffective against the virus.\n" +
                        "School push is a symbol of Trump's true approach\n" +
                        "Trump's demand for a full time opening of all schools in the coming weeks also shows how he tends to put his own political interests ahead of scientific assessments and a perception of what might be in the national interests.\n" +
                        "It is in many ways a repeat of his calamitous call for states to crank up their economies before the science supported the return of bars, restaurants and shopping, especially with many people following the President's example and spurning the use of face coverings to avoid the spread of infection.\n" +
                        "Despite Trump's adamant calls for kids to go back to class, the administration has done none preparatory work that might convince parents and teachers that it is safe to do so even as the virus infects tens of thousands of people every day.\n" +
                        "The consequences of no return to classes are grave, especially for poorer children whose only source of stability and nutrition often comes at school. Abuse at home is often first spotted by teachers. And online learning programs are in many school districts a poor substitute for school.\n" +
                        "Sources have told CNN that the President believes that he can play on frustration with continued school closures among suburban voters so far spurning his reelection campaign.\n" +
                        "Trump's failings were epitomized by his comment in the Fox News Sunday interview when he insisted that Fauci was an \"alarmist\" and that he would \"eventually\" be proven right about the disease even as states break infection records and the death rate rises again.");
                try {
                    // Learned as spam, with the same close handling as every other sample.
                    classifier.learnSpam(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Eleventh sample. Its repeated caption lines are learned twice within the same
                // document.
                reader = new StringReader("St. Louis' top prosecutor faced intense criticism on Monday – including from the state's governor and attorney general – after bringing felony charges against the homeowners seen in cellphone video brandishing guns when protesters appeared outside their home in a gated community back in June.\n" +
                        "\n" +
                        "Missouri Attorney General Eric Schmitt told \"Fox News @ Night\" Monday that he is seeking to have the charges against Mark and Patricia McCloskey dismissed, calling it \"a political prosecution.\"\n" +
                        "\n" +
                        "St. Louis Circuit Attorney Kim Gardner, the city’s top prosecutor, said the McCloskeys – both personal injury attorneys in their 60s – will be charged with felony unlawful use of a weapon following the June 28 incident.\n" +
                        "\n" +
                        "\"It is illegal to wave weapons in a threatening manner -- that is unlawful in the city of St. Louis,\" Gardner said in a statement.\n" +
                        "\n" +
                        "Missouri Gov. Mike Parson, a Republican, said last week he would consider pardoning the couple should they be criminally charged.\n" +
                        "\n" +
                        "\"Kim Gardner’s action toward the McCloskeys is outrageous,\" he wrote on Twitter Monday. \"Even worse, the Circuit Attorney’s office has admitted there is a backlog of cases and dozens of homicides that haven’t been prosecuted, yet she has accelerated this case forward.\"\n" +
                        "\n" +
                        "Schmitt argued that the right to self-defense is \"deeply rooted\" in the Constitution and said the state has an expansive \"castle doctrine,\" which \"gives broad authority to individuals to protect their lives, the lives of their family members, their homes, and their property.\"\n" +
                        "\n" +
                        "\"At a time when there's calls to defund the police, at a time with skyrocketing violent crime rates – including here in Missouri and in St. Louis – we've got a prosecutor now targeting individuals for exercising their fundamental rights under the Second Amendment,\" Schmitt said.\n" +
                        "\n" +
                        "MISSOURI AG MOVES TO DISMISS CHARGES AGAINST COUPLE WHO POINTED GUNS AT CROWD\n" +
                        "\n" +
                        "\n" +
                        "The McCloskeys have said they were defending themselves, with tensions high in St. Louis amid nationwide police protests sparked by the police-involved death of George Floyd. They said that the crowd of demonstrators broke an iron gate marked with \"No Trespassing\" and \"Private Street\" signs and that some violently threatened them.\n" +
                        "\n" +
                        "Armed homeowners standing in front of their house along Portland Place confront protesters as they march to Mayor Lyda Krewson's house on Sunday, June 28, 2020, in the Central West End in St. Louis. (Laurie Skrivan/St. Louis Post-Dispatch/Tribune News Service via Getty Images)\n" +
                        "Armed homeowners standing in front of their house along Portland Place confront protesters as they march to Mayor Lyda Krewson's house on Sunday, June 28, 2020, in the Central West End in St. Louis. (Laurie Skrivan/St. Louis Post-Dispatch/Tribune News Service via Getty Images)\n" +
                        "The husband and wife have insisted they were protecting their home. St. Louis police seized the rifle from the home pursuant to a search warrant. No shots were fired but the incident quickly went viral and fueled the debate over rights property owners have when confronted with perceived threats.\n" +
                        "\n" +
                        "ST. LOUIS' TOP PROSECUTOR SAYS SHE'S CHARGING COUPLE WHO FLASHED GUNS AT CROWD MARCHING TO MAYOR'S HOME\n" +
                        "\n" +
                        "Schmitt on Monday noted how the incident was on a private street and said you have a right to \"defend your castle\" under Missouri law.\n" +
                        "\n" +
                        "\"This is a politically motivated prosecution by a prosecutor who's not interested in prosecuting violent crimes,\" he added.\n" +
                        "\n" +
                        "CLICK HERE FOR THE FOX NEWS APP\n" +
                        "\n" +
                        "Schmitt added that he is seeking to have the case dismissed \"not just for the McCloskeys, but for every Missourian whose rights are threatened by a rogue prosecutor who seeks to punish people for exercising their fundamental right to self-defense.\"\n" +
                        "\n" +
                        "Fox News' Bradford Betz and Louis Casiano contributed to this report");
                try {
                    // Learned as spam.
                    classifier.learnSpam(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Twelfth and last sample of each round. It contains typographic quotes and dashes
                // outside ASCII.
                reader = new StringReader("BRUSSELS/AMSTERDAM (Reuters) - Hungary, Poland and the Netherlands all claimed victory on Tuesday after a European Union summit left open how to tie a new coronavirus recovery fund to democratic values, raising doubts about whether compliance would be possible or meaningful.\n" +
                        "\n" +
                        "Netherlands' Prime Minister Mark Rutte (L), European Council President Charles Michel and Germany' Chancellor Angela Merkel attend a last roundtable discussion following a four-day European summit at the European Council in Brussels, Belgium, July 21, 2020. Stephanie Lecocq/Pool via REUTERS\n" +
                        "EU leaders negotiated a 750 billion euro ($859.05 billion) post-pandemic fund and 1.1 trillion euro budget after almost five days of talks in Brussels, but conditions for payouts on rule-of-law were not detailed in the final statement.\n" +
                        "\n" +
                        "EU leaders agreed to “a regime of conditionality to protect the budget”, leaving it up to the European Commission, the EU executive, to propose measures. However, all 27 EU states would have to agree to a new mechanism.\n" +
                        "\n" +
                        "EU rules already allow for ways to sanction democratic breaches, but they are hard to implement and many EU leaders want something more direct, concerned by the increasing authoritarianism of Hungarian Prime Minister Viktor Orban.\n" +
                        "\n" +
                        "ADVERTISEMENT\n" +
                        "\n" +
                        "\n" +
                        "The vague language paled in comparison to earlier promises of tough conditions. The EU prides itself on media freedom and human rights. The European Commission, lawmakers, experts and activists say freedoms are under threat in Poland and Hungary.\n" +
                        "\n" +
                        "“The core of what was proposed in the drafts is still there, and that’s crucial,” Dutch Prime Minister Mark Rutte said of the final summit communique.\n" +
                        "\n" +
                        "German Chancellor Angela Merkel also said that: “In our conclusions we are committed to accept and protect ... the principles of respect for the rule of law.”\n" +
                        "\n" +
                        "But Orban told reporters he had “thwarted and repelled” efforts to tie disbursement of funds to democratic values. Polish Prime Minister Mateusz Morawiecki hailed the “whole architecture of supervision” as a success.\n" +
                        "\n" +
                        "ADVERTISEMENT\n" +
                        "\n" +
                        "\n" +
                        "Daniel Hegedus at the German Marshall Fund think-tank said the situation was more nuanced.\n" +
                        "\n" +
                        "The summit “did not agree on a specific rule of law conditionality mechanism ... but Morawiecki and Orban’s claim that they ward of the introduction of conditionality in the new budget is not in accordance with the facts,” Hegedus told Reuters.");
                try {
                    // Last learn call of the round. If it succeeds, the loop starts the next round
                    // with the first sample again.
                    classifier.learnSpam(reader);
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            // Only a stack trace is printed. The caller cannot tell whether all sixty texts were
            // learned.
            e.printStackTrace();
        }
    }

    /**
     * Feeds every provider row marked spam_status 8 to the spam side of the classifier. It must
     * run on an open cursor after classifier.reset and before finishTraining, as reloadKeywords
     * arranges.
     */
    private void trainSpam(Cursor cursor) {
        // The cursor is shared with countSpamMessages and trainHam, which leave it after the last
        // row. Without rewinding to -1 the first moveToNext would return false and no row would be
        // learned.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // The column index is looked up again on every row. getColumnIndex returns -1 when the
            // column is absent, and any exception from reading that index is not caught here; it
            // reaches reloadKeywords' catch, which skips the rest of the reload.
            int status = cursor.getInt(cursor.getColumnIndex("spam_status"));
            // Only status 8 is learned here. countSpamMessages counts these same rows together
            // with status 4 rows.
            if (status==8) {
                // The text includes sender, decrypted subject and decrypted body, formatted by
                // formatMessage, so header words are learned alongside the body.
                Reader reader = new StringReader(buildMessageText(cursor));
                try {
                    // Unlike the baked samples, an IOException here affects only this row. It is
                    // printed, the reader is closed and the loop moves on to the next row.
                    classifier.learnSpam(reader);
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    // Closes the per-row reader so each row's StringReader is released before the
                    // next one is built.
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
           }
        }
    }

    /**
     * Mirror of trainSpam for the ham side. It learns every row whose spam_status is 4, with the
     * same cursor rewinding and per-row error handling.
     */
    private void trainHam(Cursor cursor) {
        // Rewinds for the same reason as trainSpam. In reloadKeywords this runs right after
        // countSpamMessages has already walked the cursor to the end.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            // A missing column makes the exception escape to reloadKeywords, as in trainSpam.
            int status = cursor.getInt(cursor.getColumnIndex("spam_status"));
            // Rows with any status other than 4 are skipped here; status 8 rows are handled by
            // trainSpam.
            if (status==4) {
                Reader reader = new StringReader(buildMessageText(cursor));
                try {
                    // Adds the formatted row text to the ham side of the classifier.
                    classifier.learnHam(reader);
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Builds the text learned from one provider row at the cursor's current position. The sender
     * column is used as stored, while the subject and body columns are decrypted with
     * StringCrypto.STORED_TEXT_KEY. A decryption failure on either field empties only that field,
     * so the row is still learned from what remains.
     */
    private String buildMessageText(Cursor cursor) {
        // The sender is read without decryption. If the column is null, StringBuilder.append
        // writes the four letters null into the header line.
        String from = cursor.getString(cursor.getColumnIndex("replyTo"));
        // The subject is stored encrypted in this column and has to be decrypted before use.
        String subject = cursor.getString(cursor.getColumnIndex("data4"));
        try {
            // Any exception from decrypt replaces the subject with an empty string rather than
            // learning ciphertext. For example, a row with an undecryptable subject and a readable
            // body yields "From: x\nSubject: \n\nbody".
            subject = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, subject);
        } catch (Exception e) {
            // The stack trace is printed, and the row is still learned from sender and body.
            e.printStackTrace();
            subject = "";
        }
        // The body column is also stored encrypted.
        String body = cursor.getString(cursor.getColumnIndex("accessoryBody"));
        try {
            // Decrypted with the same key as the subject; the two failures are handled
            // independently.
            body = StringCrypto.decrypt(context, StringCrypto.STORED_TEXT_KEY, body);
        } catch (Exception e) {
            e.printStackTrace();
            // An empty body still leaves the From and Subject lines for the classifier to learn.
            body = "";
        }
        // Both decrypt steps have finished, so the formatted text holds plain text or empty
        // strings, never ciphertext.
        return formatMessage(from, subject, body);
    }

    /**
     * Lays the fields out as header lines, a blank line and then the body. For example, sender
     * a@b, subject Hi and body x give "From: a@b\nSubject: Hi\n\nx".
     */
    private String formatMessage(String from, String subject, String body) {
        StringBuilder sb = new StringBuilder();
        // Every document learned from the provider starts with this prefix, so it appears equally
        // in ham and spam rows.
        sb.append("From: ");
        sb.append(from);
        sb.append("\nSubject: ");
        sb.append(subject);
        // Two newlines make a blank line between the headers and the body.
        sb.append("\n\n");
        sb.append(body);
        return sb.toString();
    }

    /**
     * Counts provider rows with spam_status 4 or 8. Given a cursor, it rewinds it and leaves it
     * open for the caller to reuse. Given null, it runs its own query and closes that cursor
     * itself. A null or empty query result counts as 0.
     */
    private int countSpamMessages(Cursor spamCursors) {
        int count = 0;
        // Records whether this method owns the cursor, because only a cursor it opened may be
        // closed here.
        boolean selfQuery = false;
        Cursor cursor = spamCursors;
        // A null argument means the caller has no cursor, as in refreshIfChanged.
        if (cursor==null) {
            // Queries every column of every row with no selection or sort order. The sixth null
            // fills the cancellation-signal parameter of the six-argument ContentResolver.query.
            cursor = context.getContentResolver().query(ProviderUris.notificationUri, null, null, null, null, null);
            selfQuery = true;
        }
        try {
            // A null result or a zero row count skips the loop and returns 0.
            if (cursor != null && cursor.getCount() > 0) {
                // A cursor passed in by reloadKeywords is freshly queried, but rewinding also
                // keeps this correct for a cursor that has already been walked.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    // The column is looked up per row as in the training loops. A missing column
                    // throws out of this method, and the finally still closes a self-owned cursor.
                    int status = cursor.getInt(cursor.getColumnIndex("spam_status"));
                    // Counts both labels, so despite the method's name the result is the number of
                    // rows learned as ham or spam. For example, three rows with 4, 8 and 0 give 2.
                    if (status == 4
                            || status == 8) {
                        count++;
                    }
                }
            }
        } finally {
            // A caller's cursor is left open because reloadKeywords goes on to train from it and
            // closes it in its own finally.
            if (selfQuery) {
                if (cursor != null) cursor.close();
            }
        }
        // Compared against lastSpamCount in refreshIfChanged; any difference, up or down, triggers
        // a reload.
        return count;
    }

    /**
     * Returns true as soon as one char lies in any of the six listed Unicode blocks, and false for
     * an empty string. A null string throws on the first call to length.
     */
    public static boolean containsArabic(String text) {
        // The length is read once; the string cannot change during the scan.
        int l = text.length();
        for (int i=0; i<l; i++) {
            // Looks up the block of a single UTF-16 char. The result is null for unassigned code
            // points, and equals against null simply returns false.
            Character.UnicodeBlock a = Character.UnicodeBlock.of(text.charAt(i));
            // The block checks are ordered only for early exit; any one match ends the scan.
            if (Character.UnicodeBlock.ARABIC.equals(a)) return true;
            if (Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_A.equals(a)) return true;
            if (Character.UnicodeBlock.ARABIC_PRESENTATION_FORMS_B.equals(a)) return true;
            if (Character.UnicodeBlock.ARABIC_SUPPLEMENT.equals(a)) return true;
            if (Character.UnicodeBlock.ARABIC_EXTENDED_A.equals(a)) return true;
            if (Character.UnicodeBlock.OLD_TURKIC.equals(a)) return true;
        }
        return false;
    }

    /**
     * Returns true on the first char in the CJK unified ideographs block, its extension A block or
     * the compatibility ideographs block. Chars outside those three blocks never count.
     */
    public static boolean containsChinese(String text) {
        int l = text.length();
        for (int i=0; i<l; i++) {
            // Each char is looked up on its own, the same per-char scan as containsArabic.
            Character.UnicodeBlock a = Character.UnicodeBlock.of(text.charAt(i));
            if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS.equals(a)) return true;
            if (Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS.equals(a)) return true;
            if (Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A.equals(a)) return true;
       }
        return false;
    }

    /**
     * Returns true on the first char in the basic CYRILLIC block. Chars in other Cyrillic-related
     * blocks do not count here.
     */
    public static boolean containsCyrillic(String text) {
        int l = text.length();
        for (int i=0; i<l; i++) {
            // An empty string skips the loop and returns false.
            Character.UnicodeBlock a = Character.UnicodeBlock.of(text.charAt(i));
            if (Character.UnicodeBlock.CYRILLIC.equals(a)) return true;
        }
        return false;
    }


    /**
     * Scores text with the classifier's current training and returns 0 if scoring throws anything.
     * The meaning and range of the score come from Classifier.score, which is not defined in this
     * document.
     */
    public double scoreText(String text) {
        double score;
        // score takes a Reader, so the String is wrapped the same way the training texts are.
        Reader reader = new StringReader(text);
        try {
            // It can run before any training, in which case the classifier has learned nothing
            // yet.
            score = classifier.score(reader);
        } catch (Exception e) {
            e.printStackTrace();
            // The return happens from inside the catch, but the finally below still closes the
            // reader before the method exits.
            return 0;
        } finally {
            try {
                // A close failure is printed and does not change the score already computed.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when score succeeded; a real score of 0 and a failure look the same to the
        // caller.
        return score;
    }

    /**
     * Returns 0, or one of 10, 11, 12 or 13 from KeywordMatcher.classify. The first call triggers
     * a full reload, classifier training included, because the matcher is built at the end of
     * reloadKeywords.
     */
    public int getSpamCategory(String text) {
        // A null matcher means no reload has got as far as building it. The reload also retrains
        // the classifier, which makes this first call much slower than later ones.
        if (matcher==null) {
            // After the reload, matcher is non-null unless an exception cut the reload short
            // before the matcher assignment completed.
            reloadKeywords();
        }
        if (matcher==null) {
            // The keyword tries do not depend on the classifier, so they are built even when
            // training failed during the reload.
            matcher = new KeywordMatcher();
            // Builds all four tries, because a fresh matcher starts with every trie null.
            matcher.loadKeywords();
        }
        // Reads the sensitivity preference on each call, so a changed setting takes effect without
        // a reload.
        return matcher.classify(text);
    }

    /**
     * Rebuilds everything from scratch in a fixed order: clear the classifier, learn the baked
     * samples, query the provider, record the labelled-row count, learn ham rows, learn spam rows,
     * finish training, then build a new matcher. Any exception stops the sequence where it
     * happens, and the finally still closes the provider cursor.
     */
    public void reloadKeywords() {
        // Declared outside the try so the finally can close it when the query succeeded but a
        // later step threw.
        Cursor messages = null;
        try {
            // Reset comes first so retraining replaces the old statistics instead of adding to
            // them.
            classifier.reset();
            // Baked samples are learned before provider rows, and as spam only.
            loadBakedSpam();
            // A five-argument query with every column and no filter. This one cursor is walked
            // three times: counting, ham training and spam training.
            messages = context.getContentResolver().query(ProviderUris.notificationUri, null, null, null, null);
            // The count comes from the same cursor snapshot that training uses, so lastSpamCount
            // matches the rows actually learned. The call rewinds the cursor but does not close
            // it.
            lastSpamCount = countSpamMessages(messages);
            // Ham rows are learned before spam rows; each method rewinds the shared cursor itself.
            trainHam(messages);
            // A null cursor from the query makes this sequence throw at the ham step, which skips
            // the rest of the reload, matcher building included.
            trainSpam(messages);
            // Called once, after every learn call of this reload.
            classifier.finishTraining();
            // Replaces any previous matcher with a new one. Its tries are built again from the
            // same fixed lists, so the keyword content is the same after every reload.
            matcher = new KeywordMatcher();
            // Builds all four tries on the new matcher.
            matcher.loadKeywords();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed here whether training succeeded or not; countSpamMessages and
            // the training loops never close it.
            if (messages != null) {
                messages.close();
            }
        }
    }

    /**
     * Returns exactly what ProviderUris.EmailAddressMatcher.isKnownAddress returns for this sender
     * and context. None of the classifier or keyword state is consulted.
     */
    public boolean isSenderBlocked(String from) {
        if (ProviderUris.EmailAddressMatcher.isKnownAddress(context, from)) {
            return true;
        }
        return false;
    }

    /**
     * Counts the labelled rows with its own query and reruns the whole reload only when the count
     * differs from lastSpamCount. Adding one labelled row and removing another leaves the count
     * unchanged, so no reload follows.
     */
    public void refreshIfChanged() {
        // Passing null makes countSpamMessages open and close its own cursor.
        int count = countSpamMessages(null);
        // Any difference triggers a reload, whether rows were added or removed. For example, a
        // last count of 5 and a current count of 6 cause a retrain.
        if (lastSpamCount != count) {
            // The reload sets lastSpamCount from its own query; the line below then overwrites it
            // with the count taken here.
            reloadKeywords();
            // Setting the count even when the reload failed stops every later call from retrying
            // until the number of labelled rows changes again.
            lastSpamCount = count;
        }
    }

    /**
     * Holds four Aho-Corasick tries, one per keyword list, and turns their hit counts into a
     * category number. It is an inner class because classify reads the sensitivity preference
     * through the outer class's context.
     */
    private class KeywordMatcher {

        /**
         * Each trie stays null until loadKeywords builds it. classify and countMatches dereference
         * all four, so loadKeywords must run before classify.
         */
        Trie marketingTrie;
        Trie adultTrie;
        Trie nameTrie;
        Trie pharmaTrie;

        /**
         * Builds nothing; callers in this file always call loadKeywords right after construction.
         */
        public KeywordMatcher() {

        }

        /**
         * Lowercases the text, finds every stored phrase in it and returns the number of matches.
         * Every emitted match is logged with the same message whichever trie found it.
         */
        private int countMatches(Trie trie, String text) {
            // Phrases were lowercased when the trie was built, so matching ignores case as far as
            // toLowerCase maps characters the same way on both sides. Both calls use the default
            // locale.
            Collection<Emit> matches = trie.parseText(text.toLowerCase());
            // Logging only happens when at least one phrase matched.
            if (matches.size()>0) {
                for (Emit m : matches) {
                    String word = m.getKeyword();
                    // Logs the keyword that matched, not the text around it.
                    Logger.info(LOG_TAG, "Found marketing phrase: "+word);
                }
            }
            // Counts matches, not distinct phrases, so a phrase found twice counts 2. With the
            // builder's default settings, overlapping phrases count separately: lowercased text
            // containing limited time offer matches both limited time and limited time offer,
            // giving 2.
            return matches.size();
        }

        /**
         * Adds up hits from the four tries in a fixed order and returns the code of the list whose
         * hits first bring the running total to the threshold: 10 for the marketing list, 12 for
         * names, 11 for the adult list and 13 for the pharma list. It returns 0 when the total
         * across all four stays below the threshold.
         */
        public int classify(String text) {
            int spamCategory = 0;
            // Read from default shared preferences on every call, with 1 as the default. With the
            // default, a single hit in any list is enough.
            int threshold = PreferenceManager.getDefaultSharedPreferences(context).getInt("spam_spam_sensitivity", 1);
            // The total is cumulative across tries, so earlier lists count toward later
            // categories. With a threshold of 3, one marketing hit plus two name hits return 12 at
            // the second step.
            int totalReputationHits = 0;
            // The marketing list is checked first, so with a threshold of 1 any marketing hit
            // returns 10 without the other tries being searched.
            totalReputationHits += countMatches(marketingTrie, text);
            // A threshold of 0 or below is met here even with no hits at all, so every text gets
            // 10.
            if (totalReputationHits>=threshold) {
                return 10;
            }
            // Name hits are added to the marketing count before comparing, not checked on their
            // own.
            totalReputationHits += countMatches(nameTrie, text);
            if (totalReputationHits>=threshold) {
                return 12;
            }
            // The adult list is checked third, so its code 11 is returned only if the first two
            // lists left the total below the threshold.
            totalReputationHits += countMatches(adultTrie, text);
            if (totalReputationHits>=threshold) {
                return 11;
            }
            // The pharma list is checked last and can only complete a total the earlier lists
            // started.
            totalReputationHits += countMatches(pharmaTrie, text);
            if (totalReputationHits>=threshold) {
                return 13;
            }
            // Reached only when all four counts together stay below the threshold; the variable is
            // never changed from 0.
            return spamCategory;
        }

        /**
         * Builds a trie from one comma-separated string, adding each lowercased piece as a
         * keyword. Pieces are not trimmed, so a phrase written with a leading space also needs
         * that space in the text. A phrase cannot itself contain a comma.
         */
        public Trie buildTrie(String spam) {
            Trie.TrieBuilder builder = Trie.builder();
            // String.split drops trailing empty strings, so a trailing comma at the end of a list
            // adds no empty phrase.
            String[] phrases = spam.split(",");
            for (String phrase : phrases) {
                // Lowercased at build time to match the lowercased text in countMatches; pieces
                // that appear more than once in a list are simply added again.
                builder.addKeywords(phrase.toLowerCase());
            }
            /*
             * builds the AhoCorasick data structure
             */
            return builder.build();
        }

        /**
         * Builds each trie only while it is null, so calling this twice on one matcher does not
         * rebuild. A new matcher from reloadKeywords or getSpamCategory starts empty and builds
         * all four.
         */
        public void loadKeywords() {
            // The check keeps an already built trie; within this file the check only matters if
            // loadKeywords is called again on the same matcher.
            if (marketingTrie==null) {
                // Marketing and money phrases. The literal pieces are joined into one string
                // before splitting, so only the commas inside the literals mark where one phrase
                // ends and the next begins. Typographic apostrophes and dashes must appear with
                // the same characters in the text to match.
                marketingTrie = buildTrie( "This isn’t a scam," +
                        "Earn per week," +
                        "Mail in order form," +
                        "Easy terms," +
                        "Reverses aging," +
                        "Eliminate bad credit" +
                        "Risk free," +
                        "Hidden assets," +
                        "Eliminate debt," +
                        "Make money," +
                        "100% free," +
                        "100% Satisfied," +
                        "Email marketing," +
                        "Marketing solutions," +
                        "Expect to earn," +
                        "50% off," +
                        "Explode your business," +
                        "Accept credit cards," +
                        "Extra income," +
                        "F r e e," +
                        "Meet singles," +
                        "Fantastic deals," +
                        "Fast cash" +
                        "Satisfaction guaranteed," +
                        "Act Now," +
                        "Fast delivery," +
                        "Act Now!," +
                        "Financial freedom," +
                        "Save big money," +
                        "Don’t hesitate!," +
                        "Financially independent," +
                        "Save up to," +
                        "Score with babes," +
                        "Additional income," +
                        "For instant access," +
                        "Addresses on CD," +
                        "For just $19.95," +
                        "For just $9.95," +
                        "Section 301," +
                        "All natural products," +
                        "Money back guarantee," +
                        "See for yourself," +
                        "All new," +
                        "Sent in compliance," +
                        "Month trial offer," +
                        "Serious cash," +
                        "More Internet Traffic," +
                        "Serious offers only," +
                        "Apply now," +
                        "Free access," +
                        "Apply Online," +
                        "Free cell phone," +
                        "Mortgage rates," +
                        "Shopping spree," +
                        "As seen on," +
                        "Free consultation," +
                        "Multi level marketing," +
                        "Sign up free today," +
                        "Auto email removal," +
                        "Free consultation," +
                        "Multi-level marketing," +
                        "Social security number," +
                        "Free DVD," +
                        "Name brand," +
                        "Avoid bankruptcy," +
                        "Free gift," +
                        "Special promotion," +
                        "Free grant money," +
                        "New customers only," +
                        "Stainless steel," +
                        "Be amazed," +
                        "Free hosting," +
                        "New domain extensions," +
                        "Be your own boss," +
                        "Free info," +
                        "Being a member," +
                        "Free installation," +
                        "No age restrictions," +
                        "Free Instant," +
                        "Best price guarantee," +
                        "Free investment," +
                        "No claim forms," +
                        "Stop snoring," +
                        "Free membership," +
                        "No credit check," +
                        "Everything is on sale," +
                        "Bill 1618," +
                        "Free money," +
                        "Subject to cash," +
                        "Billing address," +
                        "Free offer," +
                        "Subject to credit," +
                        "Free preview," +
                        "No fees," +
                        "Free priority mail," +
                        "No gimmick," +
                        "Free quote," +
                        "No hidden feesno hidden chargesSupplies are limited" +
                        "Brand new phone," +
                        "No inventory," +
                        "Take action now," +
                        "Free trial," +
                        "no hidden charges," +
                        "Free website," +
                        "No medical exams," +
                        "Buy direct," +
                        "No middleman," +
                        "Buying judgements," +
                        "No obligation," +
                        "This is not an ad," +
                        "Full refund," +
                        "No purchase necessary," +
                        "Terms and conditions," +
                        "Cable converter," +
                        "No questions asked," +
                        "The best rates," +
                        "Get it now," +
                        "No selling," +
                        "The following form," +
                        "Online Pharmacy," +
                        "Call free," +
                        "Get out of debt," +
                        "No strings attached," +
                        "They keep your money – no refund," +
                        "Call now," +
                        "Get paid," +
                        "No-obligation," +
                        "They’re just giving it away," +
                        "They are just giving it away," +
                        "Calling creditors," +
                        "Get started now," +
                        "This isn’t junk," +
                        "Cancel at any time," +
                        "Gift certificate," +
                        "Notspam," +
                        "This isn’t spam," +
                        "Cannot be combined with any other offer," +
                        "Give it away," +
                        "This offer won’t last," +
                        "Can’t live without," +
                        "Cards accepted," +
                        "Time limited," +
                        "Cash bonus," +
                        "Undisclosed recipient," +
                        "Cashcashcash," +
                        "Have you been turned down?," +
                        "Offer expires," +
                        "University diplomas," +
                        "Once in lifetime," +
                        "One hundred percent free," +
                        "Unsecured credit," +
                        "Cell phone cancer," +
                        "One hundred percent guaranteed," +
                        "Unsecured credit," +
                        "Unsecured debt," +
                        "Cents on the dollar," +
                        "Hidden assets," +
                        "One time offer," +
                        "Certified quality," +
                        "Hidden charges," +
                        "One time mailing," +
                        "Online biz opportunity," +
                        "Unsubscribe," +
                        "Online degree," +
                        "Home employment," +
                        "Online marketing," +
                        "Check or money order," +
                        "Homebased business," +
                        "Online pharmacy," +
                        "Cheap vacations," +
                        "Human growth hormone," +
                        "Vacation offers," +
                        "not selling anything," +
                        " If only it were that easy," +
                        " Important information regarding," +
                        "completely legal," +
                        " In accordance with all applicable laws," +
                        "Clearance sale," +
                        "Everything must go," +
                        "Opt in," +
                        "Income from home," +
                        "Visit our website," +
                        "Click below," +
                        "Increase sales," +
                        "Order now," +
                        "Increase traffic," +
                        "Order shipped by," +
                        "Warranty guarantee," +
                        "Click to remove," +
                        "Increase your sales," +
                        "Order status," +
                        "We hate spam," +
                        "Incredible deal," +
                        "Order today," +
                        "We honor all," +
                        "We honour all," +
                        "Collect child support," +
                        "Info you requested," +
                        "Orders shipped by," +
                        "Web traffic," +
                        "Information you requested," +
                        "Outstanding values," +
                        "Weekend getaway," +
                        "Compare rates," +
                        "Weight loss," +
                        "Compete for your business," +
                        "Pennies a day," +
                        "What are you waiting for?," +
                        "Confidentially on all orders," +
                        "Internet market," +
                        "While supplies last," +
                        "While you sleep," +
                        "Consolidate debt and credit," +
                        "Who really wins?," +
                        "Consolidate your debt," +
                        "Investment decision," +
                        "Why pay more?," +
                        "Copy accurately," +
                        "Copy DVDs," +
                        "Potential earnings," +
                        "Will not believe your eyes," +
                        "Join millions," +
                        "Pre-approved," +
                        "Join millions of Americans," +
                        "Credit bureaus," +
                        "Print form signature," +
                        "Credit card offers," +
                        "Print out and fax," +
                        "Cures baldness," +
                        "Priority mail," +
                        "Work at home," +
                        "Life Insurance," +
                        "Work from home," +
                        "limited time," +
                        "You are a winner!," +
                        "Dig up dirt on friends," +
                        "Limited time offer," +
                        "Produced and sent out," +
                        "You have been selected," +
                        "Direct email," +
                        "Limited time only," +
                        "You’re a Winner!," +
                        "Direct marketing," +
                        "Your income," +
                        "Long distance phone offer," +
                        "Pure Profits," +
                        "You’re a Winner!," +
                        "Do it today," +
                        "Don’t delete," +
                        "Lose weight," +
                        "Don’t hesitate," +
                        "Lower interest rate," +
                        "Double your," +
                        "Lower interest rates," +
                        "Refinance home," +
                        "," +
                        "Double your income," +
                        "Lower monthly payment," +
                        "Refinanced home," +
                        "Drastically reduced," +
                        "Lower your mortgage rate," +
                        "Removal instructions," +
                        "Lowest insurance rates," +
                        "Earn $," +
                        "Lowest Price," +
                        "Removes wrinkles," +
                        "Earn extra cash," +
                        "Luxury car," +
                        "Reserves the rightyou are a winner," +
                        "For instant access," +
                        "Accept credit cards," +
                        "Claims you registered with Some Kind of Partner," +
                        "For just $" +
                        "Act now!," +
                        "Don’t hesitate!," +
                        "Click below," +
                        "Additional income," +
                        "Click here link," +
                        "Free cell phone," +
                        "Addresses on CD," +
                        "Click to remove," +
                        "Free consultation," +
                        "Click to remove mailto," +
                        "Free DVD," +
                        "Compare rates," +
                        "Free grant money," +
                        "Apply Online," +
                        "Compete for your business," +
                        "Free hosting," +
                        "As seen on," +
                        "Confidentially on all orders," +
                        "Free installation," +
                        "Auto email removal," +
                        "Avoid bankruptcy," +
                        "Consolidate debt and credit," +
                        "Free leads," +
                        "Be amazed," +
                        "Copy accurately," +
                        "Be your own boss," +
                        "Copy DVDs," +
                        "Free money," +
                        "Being a member," +
                        "Credit bureaus," +
                        "Free offer," +
                        "Credit card offers," +
                        "Free preview," +
                        "Bill 1618," +
                        "Cures baldness," +
                        "Free priority mail," +
                        "Free quote," +
                        "Free sample," +
                        "Brand new pager," +
                        "Free trial," +
                        "Bulk email," +
                        "Free website," +
                        "Buy direct," +
                        "Dig up dirt on friends," +
                        "Full refund," +
                        "Buying judgments," +
                        "Direct email," +
                        "Get It Now," +
                        "Cable converter," +
                        "Direct marketing," +
                        "Get paid," +
                        "Discusses search engine listings," +
                        "Get started now," +
                        "Call now," +
                        "Do it today," +
                        "Calling creditors," +
                        "Don’t delete," +
                        "Great offer," +
                        "Drastically reduced," +
                        "Cancel at any time," +
                        "Earn per week," +
                        "Have you been turned down?," +
                        "Cannot be combined with any other offer," +
                        "Easy terms," +
                        "Hidden assets," +
                        "Cash bonus," +
                        "Eliminate bad credit," +
                        "Home employment," +
                        "Cashcashcash," +
                        "Email harvest," +
                        "Human growth hormone," +
                        "Casino," +
                        "Email marketing," +
                        "If only it were that easy," +
                        "Cell phone cancer scam," +
                        "Expect to earn," +
                        "In accordance with laws," +
                        "Cents on the dollar," +
                        "Fantastic deal," +
                        "Increase sales," +
                        "Check or money order," +
                        "Increase traffic," +
                        "Not selling anything," +
                        "Financial freedom," +
                        "Find out anything," +
                        "Investment decision," +
                        "Join millions of Americans," +
                        "No questions asked," +
                        "Reverses aging," +
                        "Laser printer," +
                        "Risk free," +
                        "Limited time only," +
                        "No strings attached," +
                        "Round the world," +
                        "Long distance phone offer," +
                        "S 1618," +
                        "Lose weight spam," +
                        "Lower interest rates," +
                        "Offer expires," +
                        "Satisfaction guaranteed," +
                        "Lower monthly payment," +
                        "Offers coupon," +
                        "Lowest price guaranteed," +
                        "Offers extra cash," +
                        "Save big money," +
                        "Luxury car," +
                        "Save up to," +
                        "Mail in order form," +
                        "Score with babes," +
                        "Marketing solutions," +
                        "One hundred percent free," +
                        "Section 301," +
                        "Mass email," +
                        "One hundred percent guaranteed," +
                        "See for yourself," +
                        "Meet singles," +
                        "One time mailing," +
                        "Sent in compliance," +
                        "Online biz opportunity," +
                        "Online pharmacy," +
                        "Serious offers only," +
                        "Money back guarantee," +
                        "Sign up free today," +
                        "Money making," +
                        "Opt in," +
                        "Month trial offer," +
                        "Order now," +
                        "Special promotion," +
                        "More Internet traffic," +
                        "Order status," +
                        "Stainless steel," +
                        "Mortgage rates," +
                        "Orders shipped by priority mail," +
                        "Multi level marketing," +
                        "Outstanding values," +
                        "Pennies a day," +
                        "New customers only," +
                        "People just leave money laying around," +
                        "Stop snoring," +
                        "New domain extensions," +
                        "Potential earnings," +
                        "No age restrictions," +
                        "Print form signature," +
                        "Subject to credit," +
                        "Print out and fax," +
                        "Supplies are limited," +
                        "No claim forms," +
                        "Produced and sent out," +
                        "Take action now," +
                        "No credit check," +
                        "No experience necessary," +
                        "Terms and conditions," +
                        "Refinance home," +
                        "The best rates," +
                        "No gimmick," +
                        "No inventory," +
                        "Remove in quotes," +
                        "They keep your money — no refund!," +
                        "They’re just giving it away," +
                        "No medical exams," +
                        "Removes wrinkles," +
                        "This isn’t junk," +
                        "No middleman," +
                        "Reply remove subject," +
                        "This isn’t spam," +
                        "Requires initial investment," +
                        "University diplomas," +
                        "No purchase necessary," +
                        "Reserves the right," +
                        "Unsecured credit/debt," +
                        "We honor all," +
                        "Will not believe your eyes," +
                        "What are you waiting for?," +
                        "Vacation offers," +
                        "While supplies last," +
                        "Work at home," +
                        "While you sleep," +
                        "You have been selected," +
                        "Who really wins?," +
                        "We hate spam," +
                        "Why pay more?," +
                        "Refinance your home," +
                        "Refinance your car," +
                        "Refinance your house," +
                        "Sell your house," +
                        "We buy houses," +
                        "Protect yourself," +
                        "Refinancing a mortgage," +
                        "Home equity loans," +
                        "Lines of credit," +
                        "Cash-Out Refinance," +
                        "We pay cash," +
                        "Corona insurance," +
                        "COVID-19 insurance," +
                        "car insurance," +
                        "home insurance," +
                        "house insurance," +
                        "Do you have enough insurance?," +
                        "Are you insured," +
                        "Are you under insured," +
                        "Lose your home," +
                        "Fire damaage," +
                        "Collection agency," +
                        "held liable," +
                        "Lose your job," +
                        "Does your family have enough," +
                        "Your loved ones," +
                        "Enough life insurance," +
                        "Who will cover the cost," +
                        "Your funeral," +
                        "Baldness," +
                        "Hairloss treatment," +
                        "Hairloss Products," +
                        "Erectile Dysfunction," +
                        "adult plesure," +
                        "lonely women," +
                        "\u0117rections," +
                        "sexpartner," +
                        "for all occasions," +
                        "find your match," +
                        "Super Dis\u0109ount," +
                        "beautiful single women," +
                        "Bost your immunity," +
                        "Guaanteed to be accepted," +
                        "Obtaining credit," +
                        "Free shipping," +
                        "Coupon Code," +
                        "your bonus coupon," +
                        "your trusted source," +
                        "Apple ID Locked," +
                        "Ambai University," +
                        "American International University of Management and Technology" +
                        "American University of Asturias," +
                        "Auberdeen University," +
                        "Cambridge International University," +
                        "Canyon College," +
                        "Columbia Pacific University," +
                        "Communion of Saints Seminary," +
                        "Concordia College and University," +
                        "Crown College," +
                        "Dublin Metropolitan University," +
                        "Earthnet Institute," +
                        "European University of Ireland," +
                        "Firelake University," +
                        "Foundation University," +
                        "Frederick Taylor International University," +
                        "Glencullen University," +
                        "Glenford University," +
                        "Online pharmacy," +
                        "Get out of debt," +
                        "Sexual enhancement," +
                        "Online degree or diploma," +
                        "Low mortgage rates," +
                        "Low insurance rates," +
                        "Work from home/be your own boss," +
                        "Hot XXX action and porn," +
                        "As seen on Oprah"
                    );
            }
            // Same build-once guard as the marketing trie.
            if (nameTrie==null) {
                // A list of names, matched like every other phrase: as lowercase character
                // sequences anywhere in the text, spaces included. Some names appear more than
                // once, and each copy is added to the builder.
                nameTrie = buildTrie(
                        //Porn Stars
                        "Zilv Gudel,"+
                                "William Seed,"+
                                "Austin Wolf,"+
                                "Joey Mills,"+
                                "Rocco Steele,"+
                                "Armond Rizzo,"+
                                "Diego Sans,"+
                                "Colby Keller,"+
                                "Johnny Rapid,"+
                                "Rafael Alencar,"+
                                "Stormy Daniels,"+
                                "Lana Rhoades,"+
                                "Miah Kalifa,"+
                                "Rikey Reid,"+
                                "Abella danger,"+
                                "Brandi love,"+
                                "Jordi El Nino Polla,"+
                                "Mia Malkova,"+
                                "Kim Kardashian,"+
                                "Nicole Aniston,"+
                                "Adriana Chechik,"+
                                "Lisa Ann,"+
                                "Angela White,"+
                                "Alexis Texas,"+
                                "Lena Paul,"+
                                "Lela Star,"+
                                "Leolulu,"+
                                "Dillon Harper,"+
                                "Ava Adams,"+
                                "Elsa Jean,"+
                                "Kimmy Granger,"+
                                "Jordi" + "El Nino Polla," +
                                "Alex Adams," +
                                "Owen Gray," +
                                "Johnny Sins," +
                                "James Deen," +
                                "Mark Rockwell" +
                                "Rocco Siffredi," +
                                "Ricky Johson," +
                                "Manuel Ferrara," +
                                "Mandingo," +
                                "Anotonio Mallorca," +
                                "Juan El Caballo Loco," +
                                "Nacho Vidal," +
                                "Bruce Venture," +

                                //Camgirls
                                "LittleReislin,"+
                                "Solazola,"+
                                "NoFaceGirl,"+
                                "Kinkycouple111miss" +
                                "lexa,"+
                                "BehindTheMaskk,"+
                                "Eva Elfie,"+
                                "Tinna_Angel,"+
                                "BEDGASM,"+
                                "TheMagicMuffin,"+
                                "LuxuryGirl,"+
                                "ComerZZ,"+
                                "Amadani,"+
                                "Mini_Diva,"+
                                "MihaNika69,"+
                                "NotSoAmateur,"+
                                "yinyleon"+
                                "Mia Queen,"+
                                "marcelinabadir,"+
                                "Asa Akira," +
                                "oriah Mills," +
                                "Madison Ivy," +
                                "Dillion Harper," +
                                "August Ames," +
                                "Jordi El Nino Polla," +
                                "Kiara Mia," +
                                "Alexis Texas," +
                                "Lisa Ann," +
                                "Abella Danger," +
                                "Nicole Aniston," +
                                "Lena Paul," +
                                "Adriana Chechik," +
                                "Brandi Love," +
                                "Mia Malkova," +
                                "Riley Reid," +
                                "Mia Khalifa," +
                                "Kimmy Granger," +
                                "Lana Rhoades"

                );
            }
            // Same build-once guard.
            if (adultTrie==null) {
                // Adult phrases. Short entries of a few letters are matched as plain character
                // sequences, so they can also hit inside longer words unless the builder restricts
                // matching to whole words, which it is not told to do here.
                adultTrie = buildTrie(
                        "Verified Amamteurs," +
                        "Pussy licking,"+
                        "Cunt licking,"+
                        "Solo male,"+
                        "Gay males,"+
                        "Lesbians," +
                        "Lesbos,"+
                        "Dykes" +
                        "Gangang," +
                        "Group sex,"+
                        "FFM,"+
                        "MMF,"+
                        "Double penetration,"+
                        "Multiple cocks," +
                        "Bisexual Hardcore Rough Sex,"+
                        "Bondage Domination Submission S&M whips chains floggers,"+
                        "Threesome," +
                        "Big dicks," +
                        "Big cocks,"+
                        "Mature sex,"+
                        "Old young," +
                        "Old/young,"+
                        "Granny sex,"+
                        "Granny porn,"+
                        "Old woman fucking,"+
                        "Anal Sex" +
                        "Ass sex,"+
                        "Booty sex,"+
                        "Ebony Sex,"+
                        "Black sex,"+
                        "Cartoon sex,"+
                        "Big tits,"+
                        "Big boobs,"+
                        "Great tits,"+
                        "Huge tits,"+
                        "Small tits,"+
                        "Flat chested,"+
                        "Shapely tits,"+
                        "Tranny," +
                        "Transexual," +
                        "Shemale," +
                        "Ladyboy," +
                        "Dominatrix," +
                        "Mistress," +
                        "Domme," +
                        "Kinky sex," +
                        "BBW," +
                        "Big women"+
                        "verified couples,"+
                        "Tattooed women,"+
                        "cosplay,"+
                        "Red heads"+
                        "femboy,"+
                        "sissy boy," +
                        "cum inside,"+
                        "small dick,"+
                        "bareback," +
                        "twink," +
                        "daddy sex,"+
                        "Straight guys,"+
                        "Bisexual Guys," +
                        "Gay Guys," +
                        "fingering," +
                        "Popular wth women,"+
                        "scissoring," +
                        "lesbians scissoring," +
                        "lesbian 69,"+
                        "Bisexual male," +
                        "Double penetration,"+
                        "Thereesome,"+
                        "Foursome," +
                        "Fivesome,"+
                        "Sixsome,"+
                        "Gangbangs,"+
                        "Gangbanging,"+
                        "Gangbanged," +
                        "British cougar," +
                        "eating pussy," +
                        "deepthroat," +
                        "cum mouth," +
                        "amateur milf," +
                        "lesbian tribbing," +
                        "anime sex," +
                        "massage sex," +
                        "big ass ebony," +
                        "big ass black," +
                        "POV," +
                        "lesbian strapon," +
                        "German femdom," +
                        "asmr," +
                        "bdsm," +
                        "dildo," +
                        "butt plug," +
                        "ball gag," +
                        "Foot fetish"


                );}
            // The last of the four tries; classify only searches it when the three earlier lists
            // together stay below the threshold.
            if (pharmaTrie==null) {
                pharmaTrie = buildTrie(
                        "viagra," +
                        "Dap\u1f40xetine," +
                        "\u0117rections," +
                        "sexpartner," +
                "C\u0131alis," +
                "D\u1f00poxetine," +
                "Cial\u00ees," +
                "Dapoxeti\u0274e," +
                "Lev\u0209tra," +
                "Dapox\u04d7tine," +
                "Viag\u027da," +
                "V1agra," +
                "Vi^gra," +
                "V1^gr^," +
                "Viril\u00eety p\u0209lls," +
                "Fem\u0251le \u2185ialis," +
                "ere\u010dtion," +
                "Uroxatral," +
                "Clomid," +
                "Vi\u0201gra," +
                "180 p\u026alls," +
                "120 p\u026alls," +
                "60 p\u026alls," +
                "180 pills," +
                "120 pills," +
                "60 pills," +
                "F\u0275mal\u0115 \u0108ialis," +
                "10m\u01f5," +
                "180 p\u012flls," +
                "120 p\u0268lls," +
                "50m\u01f5 270 \u1d18ills," +
                "40\u1e41g + 60 \u1e43g," +
                "20m\u01f5," +
                "\u04aaialis 2.5m\u011d 270 p\u020blls," +
                "Ciali\u1e69," +
                "He\ua7a7bal V\u1fd1agra," +
                "Viagr\u01ce 130m\u01f5 120 \u13e2ills," +
                "Viagr\u01ce 130m\u01f5 120 \u13e2ills," +
                "F\u212ema\u1d0ce \u2185ialis Soft 10\u1e41g," +
                "Vi\u04d1gra 120\u1e41g 90 \u0440ill," +
                "Viagr\u1f00 with Duloxetine 100m\u011f," +
                "Proscar 5m\u0123 180 \u0440ills," +
                "Ciali\u1e63 Soft 40m\u011f 180 pi\u1d0c\u1d0cs," +
                "\u1e1eem\u0227le C\u1f30alis Soft 10\u043cg 120 p\u1fd1lls," +
                "Fincar Brand 5m\u01f5 180 pi\u029f\u029fs," +
                "Via\u01e5ra with Fluoxetine," +
                "V\u1fd0agra with D\u1f00poxetine 50\u043cg," +
                "Viagr\u0227 with Dapoxet\u1f30ne 100m\u011f," +
                "Viagr\u1f00 Soft 50m\u01e7 240 p\u0269lls," +
                "\u1e36evitra 10m\u0121 30 \u13e2ill," +
                "Fem\u0203le Cial\u0209s Soft 10\u1e43g 90 p\u1fd1lls," +
                "Fe\u1e3fale Cial\u0129s Soft 10\u043cg 90 p\u03aflls," +
                "Viag\u0159a 200m\u01f5 60 pi\u029f\u029fs," +
                "Cial\u1f76s with Dapoxeti\u0274e 20m\u1e21," +
                "\ua748evitra 10\u043cg 90 p\u012flls," +
                "Tadapox Brand 20m\u0261," +
                "Fe\u1d0dale Via\u01f5ra 100m\u011d 30 p\u03aflls," +
                "Ci\u0251lis Soft 40m\u01e5 60 \u01bfills," +
                "Sildigra 100m\u0123," +
                "Sildalis Brand 100m\u0121" +

                "Xarelto," +
                "rivaroxaban," +
                "Opdivo," +
                "nivolumab," +
                "Eylea," +
                "aflibercept," +
                "Avastin," +
                "bevacizumab," +
                "Herceptitrastuzumab," +
                "Enbrel," +
                "etanercept," +
                "Keytruda," +
                "pembrolizumab," +
                "Revlimid," +
                "lenalidomide," +
                "Eliquis," +
                "apixaban," +
                " Humira," +
                "adalimumab"

                );}
        }

    }

}
