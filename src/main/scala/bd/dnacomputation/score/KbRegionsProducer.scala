package bd.dnacomputation.score

/** The knowledge-base regions a classification may consult. */
trait KbRegionsProducer
