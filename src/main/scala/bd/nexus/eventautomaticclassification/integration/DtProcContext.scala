package bd.nexus.eventautomaticclassification.integration

import bd.dnacomputation.score.{AcmgScoreProducer, EventSapProducer, KbRegionsProducer, OverlappingClassificationProducer}
import bd.nexus.eventautomaticclassification.api.{RegionListNameToValuedGenomeConverter, SampleFactorMapProducer}
import legacy.bd.cgh.{ChromosomeRegion, ValuedGenome}
import legacy.bd.cgh.model.OrganismInfo
import legacy.bd.nexus.data.AnnotatedRegions.RegionData

/** What the rule keywords read, for one classification run. */
class DtProcContext(val organism: OrganismInfo,
                    val regionListNameToValuedGenomeConverter: RegionListNameToValuedGenomeConverter,
                    val repeatableCNVs: ValuedGenome[RegionData],
                    val sampleFactorMapProducer: SampleFactorMapProducer,
                    val allowedClassifications: Array[String],
                    val isPreClassification: Boolean,
                    val overlappingClassificationProducer: OverlappingClassificationProducer,
                    val kbRegionsProducer: KbRegionsProducer,
                    val evidenceScoreFunction: Option[ChromosomeRegion => Long],
                    val eventSapProducer: EventSapProducer,
                    val acmgScoreProducer: AcmgScoreProducer)
