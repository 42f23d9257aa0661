/*
 * Runs one DNA sample through its processing stages and, after each stage, through rule-script
 * classification, writing every result back onto `sample.dnaData`. The stages are array probe
 * loading, copy-number/SNP analysis with optional HRD, sequence variants, BAM depth and structural
 * variants. `processSingleSample` is the entry point. It calls the stages in a fixed order, each
 * gated by flags on `dnaData`, and finishes by recording either a PROCESSED or an ERROR status.
 * The three classification runners follow one pattern. Each looks up the selected rule script on
 * `sampleType`, builds the same set of producers and runs `AutomaticClassifier` with only its own
 * event list set. It then stores the results and returns whether it ran. When a runner does not
 * run, its caller stores a summary that counts every event as unclassified. The companion object
 * reloads stored probe data when the array step produced none.
 */
package bd.nexus

import java.nio.file.Files
import java.util.UUID
import java.util.logging.{Level, Logger}

import bd.collections.genome.{GenomeData, GenomeDataBuilder}
import bd.dbentities.{EventConstants, SampleTestType}
import bd.dbentities.core.{DataStore, ResourceStore}
import bd.dbentities.io.UserInputException
import bd.dbentities.io.iae.gson.{IAEExclusionStrategy, IAEPosition, IAEVariant}
import bd.dbentities.query.QueryClient
import bd.domainentities.core._
import bd.domainentities.core.SeqVarData.SeqVarNotesClassifTuple
import bd.domainentities.core.SvData.SvTuple
import bd.dnacomputation.score.{EventSapProducer, KbRegionsProducer, OverlappingClassificationProducer}
import bd.kb.{CachingKbRegionsProducer, KbRegionsLoader, RemoteKb}
import bd.nexus.acmg.autofill.AcmgAutoFillSapProvider
import bd.nexus.datatype.FileProcessingTypes
import bd.nexus.eventautomaticclassification.api.{CnDtEvent, SampleFactorMapProducer, SnpDtEvent}
import bd.nexus.eventautomaticclassification.{AutomaticClassifier, DefaultOverlappingClassificationProducer, EventSapCalculator, SampleTypeNamesCache}
import bd.nexus.hpo.sap.GroupedPhenotypeEventSigCalculator
import bd.nexus.hpo.{EvidenceScore, HPO, HPOAccessor}
import bd.nexus.io.bam.NgsBamDepthStorer
import bd.nexus.io.bionano.SvEventsCodec
import bd.nexus.operations.hrd.{HrdConfig, HrdProcessingParameters}
import bd.nexus.platform.NgsDataProvider
import bd.nexus.resource.NexusResources
import bd.nexus.settings.SNVProcessingTypes
import bd.nexus.settings.io.DNAProcessingTypes
import bd.nexus.settings.sv.bionano.BionanoSvProcessingType
import legacy.bd.cgh._
import legacy.bd.cgh.model.{OrganismInfo, ValuedRegionList}
import legacy.bd.util.{CompletionException, DataCheckException}

import scala.collection.JavaConversions
import scala.collection.JavaConverters._
import scala.collection.mutable.Buffer
import bd.nexus.eventautomaticclassification.dsl.ClassificationResult
import bd.nexus.io.sv.SvEvent

/**
 * The sample is both input and output: every stage reads its stored data and writes results,
 * attributes and status back through `sample.dnaData`.
 */
class DNASampleProcessor(
	sample: Sample, organism: OrganismInfo, sampleType: SampleType, queryClient: QueryClient,
	resourceStore: ResourceStore, systemDataStore: DataStore,
	accessor: HPOAccessor, ngsDataProvider: NgsDataProvider, kb: RemoteKb) {

	/**
	 * Returns None when no file processing type matches the sample's DNA data. Otherwise it
	 * configures that type's process with the resource store, platform path, system data store and
	 * NGS provider, then runs it. The pair holds probe data first and SNP probe data second, the
	 * order `performAnalysis` relies on.
	 */
	private def processArrayData( ): Option[(GenomeData, GenomeData)] = {
		val fileProcessingType = FileProcessingTypes.getFileProcessingType(sample.dnaData)
		fileProcessingType match {
			case Some(f) =>
				val pathToPlatform = NexusResources.pathToPlatform(sampleType.getOrganism, sampleType.getBuild, sampleType.getManufacturer, sampleType.getPlatform)
				val fileProcess = f.getProcess withResourceStore resourceStore withPlatformPath pathToPlatform withSystemDataStore systemDataStore withNgsDataProvider ngsDataProvider
				val gd = fileProcess.run(sample, organism)
				// Written only after `run` returns, so a failed run leaves no discarded percentage
				// behind.
				sample.dnaData.updateAttributes(Map(DNASampleData.FP_PRCNT_DISCARDED -> fileProcess.discardedPercent.toString))
				Some(gd)

			case None =>
				None
		}
	}

	/**
	 * Returns true only when every enabled stage finishes without an Exception. Exceptions are
	 * caught here, not rethrown, and are turned into an ERROR status with the message and end
	 * time. Throwables that are not Exceptions are not caught.
	 */
	def processSingleSample( ): Boolean = {

		var success: Boolean = false
		try {
			// When probes are not processed here, `performAnalysis` falls back to the probe data
			// already stored on the sample.
			val gdOpt =
				if (sample.dnaData.shouldProcessArrayProbes) processArrayData()
				else                                         None

			val arrayResult =
				// None either when analysis is switched off or when no DNA processing type matches
				// the sample.
				if (sample.dnaData.shouldAnalyzeArrayData) performAnalysis(gdOpt)
				else                                       None
			if(arrayResult.isDefined)
				sample.dnaData.updateAttributes(Map(DNASampleData.ARRAY_PROC_VERSION -> DNATaskProcessor.buildVersion))

        	// Classification also reruns without a new analysis when the stored decision-tree
        	// state is not valid; it then works from the calls already stored.
        	if (arrayResult.isDefined || ! sample.dnaData.isArrayDTValidState)
				performArrayAutoClassification(arrayResult)

			// -- SeqVar processing
			val seqVarResult = if (sample.dnaData.shouldProcessSeqVarData)
				// `performSeqVarAnalysis` returns false when no SNV processing type applies, so
				// the version is only stamped after a real run.
				performSeqVarAnalysis()
			else
				false
			if(seqVarResult)
				sample.dnaData.seqvarData.updateSeqVarProcVersion(DNATaskProcessor.buildVersion)

			// Same rule as for array data: either a fresh run or an invalid stored decision-tree
			// state triggers classification.
			if (seqVarResult || ! sample.dnaData.isSeqVarDTValidState)
				performSeqVarAutoClassification()
			// -- end SeqVar processing

        	// -- BAM depth
			if (sample.dnaData.bamData.fileDbURI.isDefined && ! sample.dnaData.bamData.hasBAMReadDepth)
				calculateBamDepth()
			// -- BAM depth

			// -- SV processing
			if(sample.dnaData.shouldProcessSvData) {
				// `performSvAnalysis` returns true whenever it does not throw, so classification
				// follows every successful SV run.
				if(performSvAnalysis() || !sample.dnaData.isSvDTValidState)
					performSvAutoClassification()
			}
			// -- end SV processing

        	sample.dnaData.updateAttributes(Map(DNASampleData.STATUS -> DNASampleData.PROCESSED,
											 			DNASampleData.PROC_END_TIME -> sample.serverDateString,
											 			DNASampleData.PROC_END_TIMESTAMP -> sample.serverTimeStamp.toString,
											 			DNASampleData.ONCE_PROCESSED -> DNASampleData.YES,
											 			DNASampleData.STATUS_MSG -> ""))
			// Reached only when no stage threw. The empty STATUS_MSG written just above clears any
			// message left by an earlier failed run.
			sample.dnaData.setWorkflowStage(WorkflowStage.NOT_REVIEWED)
			success = true

		} catch {
			// Scala tries the cases in order, so these specific types must stay ahead of
			// RuntimeException and Exception or they would be logged at SEVERE.
			// CompletionException and UserInputException are logged at INFO.
			case e: CompletionException =>
				Logger.getLogger(getClass.getPackage.getName).log(Level.INFO, "With completion", e)
				sample.dnaData.updateAttributes(Map(DNASampleData.STATUS -> DNASampleData.ERROR,
    											 		DNASampleData.STATUS_MSG -> e.getMessage,
															DNASampleData.PROC_END_TIME -> sample.serverDateString,
															DNASampleData.PROC_END_TIMESTAMP -> sample.serverTimeStamp.toString))
			case e: UserInputException =>
				Logger.getLogger(getClass.getPackage.getName).log(Level.INFO, "With completion", e)
				sample.dnaData.updateAttributes(Map(DNASampleData.STATUS -> DNASampleData.ERROR,
											 			DNASampleData.STATUS_MSG -> e.getMessage,
											 			DNASampleData.PROC_END_TIME -> sample.serverDateString,
											 			DNASampleData.PROC_END_TIMESTAMP -> sample.serverTimeStamp.toString))
			// Data check failures are recorded on the sample but not logged.
			case e: DataCheckException =>
				sample.dnaData.updateAttributes(Map(DNASampleData.STATUS -> DNASampleData.ERROR,
											 			DNASampleData.STATUS_MSG -> e.getMessage,
											 			DNASampleData.PROC_END_TIME -> sample.serverDateString,
											 			DNASampleData.PROC_END_TIMESTAMP -> sample.serverTimeStamp.toString))
			// Any other runtime failure is logged at SEVERE and stored with its message.
			case e: RuntimeException =>
				Logger.getLogger(getClass.getPackage.getName).log(Level.SEVERE, "With runtime", e)
				sample.dnaData.updateAttributes(Map(DNASampleData.STATUS -> DNASampleData.ERROR,
											 			DNASampleData.STATUS_MSG -> e.getMessage,
											 			DNASampleData.PROC_END_TIME -> sample.serverDateString,
											 			DNASampleData.PROC_END_TIMESTAMP -> sample.serverTimeStamp.toString))
			case e: Exception =>
				Logger.getLogger(getClass.getPackage.getName).log(Level.SEVERE, "With exception", e)
				sample.dnaData.updateAttributes(Map(DNASampleData.STATUS -> DNASampleData.ERROR,
											 			DNASampleData.STATUS_MSG -> e.getMessage,
											 			DNASampleData.PROC_END_TIME -> sample.serverDateString,
											 			DNASampleData.PROC_END_TIMESTAMP -> sample.serverTimeStamp.toString))
		}
		// Stays false on every caught failure, because the assignment sits after the last stage
		// inside the try.
		success
	}

	/**
	 * Calculate depth of BAM file and store it.
	 */
	def calculateBamDepth( ): Unit = {
		/* BAM depth */
		val ngsBamDepthStorer: NgsBamDepthStorer = new NgsBamDepthStorer(sample)
		// The storer is closed in `finally`, so it is released even when computing or storing the
		// bins throws. Bins are computed before they are stored.
		try {
			ngsBamDepthStorer.computeDepthBins(organism,
				resourceStore,
				ngsDataProvider)
			ngsBamDepthStorer.storeDepthBins(organism)
		} finally {
			ngsBamDepthStorer.close()
		}
	}

	/**
	 * Returns None when no DNA processing type matches the sample. Otherwise it runs the defined
	 * process on the probe data and, for oncology samples that request it, also runs HRD. The
	 * process result is returned unchanged.
	 */
	private def performAnalysis(gdOpt: Option[(GenomeData, GenomeData)]): Option[DNAProcessResult] = {
		DNAProcessingTypes.getDNAProcessingType(sample) map { p =>
			p withResourceStore resourceStore
			val dnaProcess = p.getDefinedProcess(sample)
			// Uses the freshly loaded pair when there is one, otherwise the stored PROBES and
			// SNP_PROBES.
			val gd = gdOpt getOrElse DNASampleProcessor.loadProbeGds(sample, organism)
			val result = dnaProcess.run(gd, sample, organism)
			// HRD specific processing - independent of the process
			if (SampleTestType.fromString(sampleType.getTestType) == SampleTestType.ONCOLOGY && sampleType.shouldRunHrd) {
				val parameters = EventConstants.getHrdParameters(resourceStore)
				// The stored parameters are a Scala map; `HrdConfig` takes a Java map, hence the
				// conversion.
				val hrdProcessingParameters = new HrdProcessingParameters(
					HrdConfig.getHrdParameters(JavaConversions.mapAsJavaMap(parameters))
				)
				val probesVg     = TblValuedRegionConverter.toValuedGenome(organism, gd._1, DoubleConverter)
				val snpProbesVg  = TblValuedRegionConverter.toValuedGenome(organism, gd._2, DoubleConverter)
				// HRD is skipped when both probe genomes are empty; one non-empty set is enough to
				// run it.
				if(probesVg.size() > 0 || snpProbesVg.size() > 0) {
					val hrdProcessingAdapter = new HrdProcessingAdapter((probesVg, snpProbesVg), organism, hrdProcessingParameters)
					val hrdResult = hrdProcessingAdapter.performHrdProcessing(result.cnGenomeData, result.snpGenomeData)
					hrdProcessingAdapter.saveHrdResults(sample.dnaData, hrdResult)
				}
			}

			result
		}
	}

	/**
	 * Without a fresh result, it rebuilds one from the calls already stored on the sample. If no
	 * rule script ran, each present genome data is recorded as entirely UNCLASSIFIED. For example,
	 * 12 CN calls give a CN summary of UNCLASSIFIED -> 12.
	 */
	private def performArrayAutoClassification(arrayResult: Option[DNAProcessResult]): Any = {
		val dnaProcessResult = arrayResult getOrElse {
			val calls = sample.dnaData.calls
			val snpCalls = sample.dnaData.snpCall
			DNAProcessResult(calls, snpCalls)
		}

		val executed = runArrayAutoClassification(dnaProcessResult)
		if (!executed) {
			if (dnaProcessResult.cnGenomeData.isDefined)
				sample.dnaData.storeClassificationsSummaryMap(DNASampleData.CN_CLASSIFICATION_SUMMARY, Map(EventClassificationSummary.UNCLASSIFIED -> dnaProcessResult.cnGenomeData.get.size))
			if (dnaProcessResult.snpGenomeData.isDefined)
				sample.dnaData.storeClassificationsSummaryMap(DNASampleData.SNP_CLASSIFICATION_SUMMARY, Map(EventClassificationSummary.UNCLASSIFIED -> dnaProcessResult.snpGenomeData.get.size))
		}
	}

	/**
	 * A new names cache is built on each call, so the three classification runners do not share
	 * one.
	 */
	private def createOverlappingClassificationProducer(sampleName: String): OverlappingClassificationProducer = {
		val sampleTypeNamesCache = new SampleTypeNamesCache(systemDataStore)
		new DefaultOverlappingClassificationProducer(sampleName, organism.build(), sampleTypeNamesCache, queryClient)
	}

	/**
	 * The knowledge-base loader is keyed on the sample type's test type, so regions depend on that
	 * type as well as the organism.
	 */
	private def createKbRegionsProducer(): KbRegionsProducer = {
		val testType = SampleTestType.fromString(sampleType.getTestType)
		val kbRegionsLoader = new KbRegionsLoader(kb, organism, testType)
		new CachingKbRegionsProducer(organism, kbRegionsLoader)
	}

	/**
	 * The factor map is built on demand: each `getFactorMap` call reloads the factors first, then
	 * maps every factor name to its current value and wraps the result as a Java map.
	 */
	private def createFactorProducer(sample: Sample): SampleFactorMapProducer = new SampleFactorMapProducer {
		override def getFactorMap: java.util.Map[String, String] = {
			sample.loadFactors()
			JavaConversions.mapAsJavaMap(
				JavaConversions.asScalaSet(sample.factorNames).map(name => name -> sample.factorValue(name)).toMap
			)
		}
	}

	private def createGeneSapProvider(sample: Sample, hpo: HPOAccessor) = new AcmgAutoFillSapProvider(sample, hpo)

	/**
	 * The sample's phenotype factor is parsed into expressivity and set on the calculator before
	 * the calculator is wrapped with the organism's genes.
	 */
	private def createEventSapProducer(sample: Sample, hpoAccessor: HPOAccessor): EventSapProducer = {
		val samplePhenotypes = sample.factorValue(Sample.PHENOTYPES)
		val phenotypeExpressivity = HPO.parsePhenotypeExpressivityFactor(samplePhenotypes)
		val calculator = new GroupedPhenotypeEventSigCalculator(hpoAccessor)
		calculator.updateSamplePhenotypeExpressivity(phenotypeExpressivity)
		new EventSapCalculator(organism.genes, calculator)
	}

	/**
	 * Returns false without touching stored data when no rule is selected (null or empty) or when
	 * the selected name has no script. Otherwise it classifies the CN and SNP calls and stores
	 * both the classifications and their descriptions.
	 */
	private def runArrayAutoClassification(dnaProcessResult : DNAProcessResult): Boolean = {

		val selectedClassificationRule = sampleType.getSelectedClassificationRule
		var executed                   = false
		if (selectedClassificationRule != null && !selectedClassificationRule.isEmpty) {
			val scriptSource = sampleType.getClassificationRules.get(selectedClassificationRule)
			if (scriptSource.isDefined) {
				val regionManager           = new RegionManager
				val repeatableCNVs          = regionManager.getCNVs(organism).valuedGenome
				// Calls are converted to events and wrapped as CN or SNP decision-tree events;
				// these fill the classifier's CN and SNP slots.
				val cnEvents  = JavaConversions.iterableAsScalaIterable(SampleDataConverter.calls(organism, dnaProcessResult.cnGenomeData )).map(CnDtEvent).toList
				val snpEvents = JavaConversions.iterableAsScalaIterable(SampleDataConverter.calls(organism, dnaProcessResult.snpGenomeData)).map(SnpDtEvent).toList

				val evidenceScore               = new EvidenceScore(sample.factorValue(Sample.PHENOTYPES), accessor, organism.genes)
				val factorProducer              = createFactorProducer(sample)
				val overlappingClassifProducer  = createOverlappingClassificationProducer(sample.name)
				val kbRegionsProducer           = createKbRegionsProducer()
				val geneSapProvider             = createGeneSapProvider(sample, accessor)
				val eventSapProducer            = createEventSapProducer(sample, accessor)
				// Only the CN and SNP event lists are passed; the sequence-variant and SV slots
				// are null for this run.
				val classificationResults = new AutomaticClassifier(organism, scriptSource.get, cnEvents, snpEvents, null, null, repeatableCNVs,
					regionManager, factorProducer, sampleType.getEventClassificationModels.map(_.name), true, overlappingClassifProducer,
					kbRegionsProducer, None, AutomaticClassifier.evidenceScoreFunction( evidenceScore), geneSapProvider, eventSapProducer).execute()

				// Splits classification results into classification and description genome data
				def extractGenomeData(classificationResult: ValuedRegionList[ClassificationResult]) = {
					val iter = classificationResult.iterator()
					val classificationBuilder = GenomeDataBuilder.stringValuesBuilder
					val preclassificationBuilder = GenomeDataBuilder.stringValuesBuilder
					while(iter.hasNext) {
						val vr = iter.next()
						val classification = vr.getValue.classification
						val description = vr.getValue.description
						classificationBuilder.add(organism getChromosomeByNumber vr.chromosome, new SimpleValuedRegionTuple(vr.start.toInt, vr.end.toInt, classification))
						preclassificationBuilder.add(organism getChromosomeByNumber vr.chromosome, new SimpleValuedRegionTuple(vr.start.toInt, vr.end.toInt, description))
					}
					(classificationBuilder.extract(), preclassificationBuilder.extract())
				}

				val cnClassificationResult = classificationResults.cn
				// `@unchecked` suppresses the warning about the typed tuple pattern, whose element
				// types cannot be checked at runtime.
				val (cnClassifications: GenomeData, cnDescriptions: GenomeData) = extractGenomeData(cnClassificationResult): @unchecked
				// CN results are stored even when empty; SNP stores below are skipped entirely
				// when there are no SNP results.
				sample.dnaData.storeCNClassifications(cnClassifications)
				sample.dnaData.storeCNPreclassifications(cnDescriptions)

				val snpClassificationResult = classificationResults.snp
				if(!snpClassificationResult.isEmpty) {
					val (snpClassifications: GenomeData, snpDescriptions: GenomeData) = extractGenomeData(snpClassificationResult): @unchecked
					sample.dnaData.storeSNPClassifications(snpClassifications)
					sample.dnaData.storeSNPPreclassifications(snpDescriptions)
				}

				// The tree name is set only after the results are stored, so a failure while
				// storing leaves the name unchanged.
				sample.dnaData.setArrayDecisionTreeName(selectedClassificationRule)
				executed = true
			}
		}
		executed
	}

	/**
	 * `exists` yields false when no SNV processing type applies and `perform`'s result otherwise.
	 * Events are written to a gzipped JSON temp file, loaded into the sample, and the file is
	 * deleted in `finally` even if the run or the load fails.
	 */
	private def performSeqVarAnalysis(): Boolean = {
		def perform(snvProcessingType: SNVProcessingType): Boolean = {
			val pathToPlatform = NexusResources.pathToSnvPlatform(sampleType.getOrganism, sampleType.getBuild, sampleType.getSNVDataType())

			val snvProcess        = snvProcessingType.getProcess(sample) withNgsDataProvider ngsDataProvider withResourceStore resourceStore withPlatformPath pathToPlatform
			val seqVarTempFile    = Files.createTempFile("SeqVarEvents", ".json.gz")
			try {
				snvProcess.run(sample, organism, seqVarTempFile)
				sample.dnaData.seqvarData.storeEvents(seqVarTempFile.toFile)
			} finally {
				Files.delete(seqVarTempFile)
			}
			true
		}

		SNVProcessingTypes.getProcessingType(sample, systemDataStore) exists perform
	}

	/**
	 * Loads the stored events with the default exclusion strategy. When no rule ran, the
	 * unclassified count is the total number of variants across all positions; for instance,
	 * positions holding 1, 2 and 1 variants give 4.
	 */
	private def performSeqVarAutoClassification(): Unit = {
		val seqVarEvents = sample.dnaData.seqvarData.retrieveEvents( IAEExclusionStrategy.newDefaultExclusionStrategy() )
		val executed = runSeqVarAutoClassification(seqVarEvents)
		if(!executed) {
			val nVariants = seqVarEvents.foldLeft(0)((tot, position) => tot + position.getVariants.size())
			sample.dnaData.seqvarData.storeClassificationsSummaryMap(Map(EventClassificationSummary.UNCLASSIFIED -> nVariants))
		}
	}

	/**
	 * Flattens positions into one region per variant and sorts the list in place. Events are built
	 * from that same sorted list, and the results are later paired with it by index, so both must
	 * keep the same order.
	 */
	private def runSeqVarAutoClassification(seqvarPosBuffer : Buffer[IAEPosition]): Boolean = {
		val selectedClassificationRule = sampleType.getSelectedClassificationRule
		var executed                   = false
		if (selectedClassificationRule != null && !selectedClassificationRule.isEmpty) {
			val scriptSource = sampleType.getClassificationRules.get(selectedClassificationRule)
			if (scriptSource.isDefined) {
				val seqVarValuedRegions       = createUnsortedSeqVarValuedRegions(seqvarPosBuffer)
				seqVarValuedRegions.sort(new IAEVariant.ValuedRegionComparator)
				val seqVarDtEvents = seqVarValuedRegions.asScala.map( seqVarVr=> {
						val chromosome = seqVarVr.chromosome
						val variant = seqVarVr.getValue

						ProcDtEventUtil.asDtEvent(organism, chromosome, variant)
					}).toList

				val regionManager                 = new RegionManager
				val repeatableCNVs                = regionManager.getCNVs(organism).valuedGenome
				val sampleFactorMapProducer       = createFactorProducer(sample)
				val overlappingClassProducer      = createOverlappingClassificationProducer(sample.name)
				val kbRegionsProducer             = createKbRegionsProducer()
				val geneSapProvider               = createGeneSapProvider(sample, accessor)
				val eventSapProducer              = createEventSapProducer(sample, accessor)
				val evidenceScore                 = new EvidenceScore(sample.factorValue(Sample.PHENOTYPES), accessor, organism.genes)
				// Only the sequence-variant events are passed; the CN, SNP and SV slots are null.
				val automaticClassifier           = new AutomaticClassifier(organism, scriptSource.get, null, null, seqVarDtEvents, null,
					repeatableCNVs, regionManager, sampleFactorMapProducer, sampleType.getEventClassificationModels.map(_.name),
					true, overlappingClassProducer, kbRegionsProducer, None, AutomaticClassifier.evidenceScoreFunction(evidenceScore), geneSapProvider, eventSapProducer)

				val allClassificationResults      = automaticClassifier.execute()
				val seqVarClassificationResults   = allClassificationResults.seqvar

				// Throws IllegalArgumentException if the classifier returned a different number of
				// results than there were variants.
				val seqvarNotesClassifications    : GenomeData = extractSeqVarNotesClassifGenomeData(seqVarValuedRegions, seqVarClassificationResults)

				sample.dnaData.seqvarData.storeNotesClassif(seqvarNotesClassifications)
				sample.dnaData.seqvarData.updateSeqVarDecisionTreeName(selectedClassificationRule)
				executed = true
			}
		}
		executed
	}

	/**
	 * Produces one region per variant, so a position with three variants adds three regions.
	 * Capacity is 1.1 times the position count, truncated: 200 positions give 220. The list still
	 * grows if there are more variants than that.
	 */
	private def createUnsortedSeqVarValuedRegions(seqVarPositions : Buffer[IAEPosition]) = {
		import legacy.bd.cgh.ValuedRegions.create

		import scala.collection.JavaConversions._
		val estimatedVariants     = (1.1 * seqVarPositions.size).intValue()
		val seqVarValuedRegions   = new java.util.ArrayList[ValuedRegion[IAEVariant]](estimatedVariants)
		for (seqVarPos: IAEPosition <- seqVarPositions) {
			val chromName = seqVarPos.getChromosome
			// The chromosome name is resolved to the organism's index once per position and shared
			// by all its variants.
			val chromIndex = organism.getChromosomeIndex(chromName)
			val variants = seqVarPos.getVariants
			for (variant: IAEVariant <- variants) {
				val chromRegion = SeqVarChromRegionUtil.createRegion(organism, chromIndex, variant)
				val seqVarValuedRegion = create(chromRegion, variant)
				seqVarValuedRegions add seqVarValuedRegion
			}
		}
		seqVarValuedRegions
	}

	/**
	 * Pairs each result with the region at the same index and builds one tuple per variant
	 * carrying the classification and note; all other tuple fields are left empty or false. A size
	 * mismatch is rejected first, because `zip` would otherwise silently drop the extra entries.
	 */
	private def extractSeqVarNotesClassifGenomeData(seqVarValuedRegions: java.util.ArrayList[ValuedRegion[IAEVariant]], classificationResults : Seq[ClassificationResult]) = {
		if (seqVarValuedRegions.size != classificationResults.size)
			throw new IllegalArgumentException("SeqVar decision tree: input/result count mismatch")

		val notesClassifBuilder = new GenomeDataBuilder(SeqVarData.EXT_HEADER)
		classificationResults.zip(JavaConversions.iterableAsScalaIterable(seqVarValuedRegions)).foreach {
			case (classificationResult, seqVarVr) =>
				val classif = classificationResult.classification
				// The description becomes a note only when a classification was assigned; an empty
				// classification gives an empty note even if a description exists.
				val classificationNote = if(classif.nonEmpty) classificationResult.description else ""
				val chromName = organism.getChromosomeByNumber(seqVarVr.chromosome)
				val eventTuple = new SeqVarNotesClassifTuple(seqVarVr.start.toInt, seqVarVr.end.toInt, "", classif, "", "", classificationNote, false, "", "")
				notesClassifBuilder.add(chromName, eventTuple)
		}
		notesClassifBuilder.extractUnsorted()
	}

	/**
	 * Always uses the Bionano SV processing type. Events go through a gzipped JSON temp file that
	 * is deleted in `finally`, and the method returns true whenever neither the run nor the store
	 * throws.
	 */
	private def performSvAnalysis(): Boolean = {

		val processingType = new BionanoSvProcessingType
		val tmpSvResult    = Files.createTempFile("SvEvents", ".json.gz")
		try {
			processingType.getProcess run (sample, tmpSvResult, organism)
			sample.dnaData.svData.storeEvents(tmpSvResult.toFile)
		} finally {
			Files.delete(tmpSvResult)
		}
		true
	}

	/**
	 * The stream is closed in `finally` whether or not parsing succeeds. The parsed events feed
	 * classification and, when no rule ran, an UNCLASSIFIED count equal to their number.
	 */
	private def performSvAutoClassification(): Unit = {
		import java.io.InputStream

		val eventsStream : InputStream      = sample.dnaData.svData.eventsStream
		val parsedEvents : Iterable[SvEvent]= try SvEventsCodec.readOgm(organism, eventsStream).asScala finally eventsStream.close()

		val executed = runSvAutoClassification(parsedEvents)
		if(!executed) {
			val count = parsedEvents.size
			sample.dnaData.svData.storeClassificationsSummaryMap(Map(EventClassificationSummary.UNCLASSIFIED -> count))
		}
	}

	/**
	 * Same gating as the other runners: no selected rule or no matching script means false and
	 * nothing stored. SV events fill the classifier's fourth event slot, with the other three
	 * null.
	 */
	private def runSvAutoClassification(svIter: Iterable[SvEvent]): Boolean = {
		val selectedClassificationRule = sampleType.getSelectedClassificationRule
		var executed                   = false
		if (selectedClassificationRule != null && selectedClassificationRule.nonEmpty) {
			val scriptSource = sampleType.getClassificationRules.get(selectedClassificationRule)
			if (scriptSource.isDefined) {
				val regionManager                 = new RegionManager
				val repeatableCNVs                = regionManager.getCNVs(organism).valuedGenome

				val sampleFactorMapProducer       = createFactorProducer(sample)
				val overlappingClassProducer      = createOverlappingClassificationProducer(sample.name)
				val kbRegionsProducer             = createKbRegionsProducer()
				val geneSapProvider               = createGeneSapProvider(sample, accessor)
				val eventSapProducer              = createEventSapProducer(sample, accessor)
				val evidenceScore                 = new EvidenceScore(sample.factorValue(Sample.PHENOTYPES), accessor, organism.genes)
				val allowedClassifications        = sampleType.getEventClassificationModels.map(_.name)
				val svEvents                      = svIter.map { svEvent => SvDtUtil.asDtSvEventDetails(organism, svEvent) }.toList

				val automaticClassifier           = new AutomaticClassifier(organism, scriptSource.get, null, null, null, svEvents,
					repeatableCNVs, regionManager, sampleFactorMapProducer, allowedClassifications, true,
					overlappingClassProducer, kbRegionsProducer, None,
					AutomaticClassifier.evidenceScoreFunction(evidenceScore), geneSapProvider, eventSapProducer)

				val classificationResults = automaticClassifier.execute()
				val svResults             = classificationResults.sv

				// SV results are keyed by event UUID, and each becomes a tuple holding the UUID
				// string, classification and description, with the remaining fields empty or
				// false.
				val svTuples  = svResults map { case (uuid: UUID , classification: ClassificationResult ) =>
					new SvTuple(uuid.toString, "", classification.classification, "", classification.description, false, "")
				}

				sample.dnaData.svData.storeSvExtension(svTuples.iterator)
				// The decision-tree name is recorded only after the extension tuples are stored.
				sample.dnaData.svData.updateSvDecisionTreeName(selectedClassificationRule)
				executed = true
			}
		}
		executed
	}
}

object DNASampleProcessor {

	/**
	 * Reads the stored PROBES and SNP_PROBES genome data and maps chromosome numbers to the
	 * organism's names. The pair is returned as (probes, SNP probes), the order `performAnalysis`
	 * expects for `gd._1` and `gd._2`.
	 */
	def loadProbeGds(sample: Sample, organism: OrganismInfo): (GenomeData, GenomeData) = {
		def chrMapper(chrNum: Int): String = organism.getChromosomeByNumber(chrNum)

		val probes = sample.dnaData.allProbes(DNASampleData.PROBES, chrMapper)
		val snp = sample.dnaData.allProbes(DNASampleData.SNP_PROBES, chrMapper)

		(probes, snp)
	}
}
