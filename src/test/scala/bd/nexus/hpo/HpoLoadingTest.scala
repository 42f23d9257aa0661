/*
 * Loads a five-term HPO ontology twice, once from OWL and once from the gzipped JSON adjacency
 * list written out of the OWL load. It checks that both accessors agree on labels, supertypes,
 * gene links, evidence scores, Fisher values, search and subtype trimming. The OWL is generated
 * from the terms table, with each class pointing to its supertype id, and the gene-to-phenotype
 * text links GENE1 to seizure and GENE2 to the eye term.
 */
package bd.nexus.hpo

import java.io.{ByteArrayInputStream, FileInputStream, InputStreamReader}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

import scala.collection.JavaConverters._

import bd.nexus.hpo.sap.GroupedPhenotypeGeneSigCalculator
import com.google.gson.Gson
import legacy.bd.cgh.ChromosomeRegion
import legacy.bd.cgh.TestOrganism.organism
import org.junit.Assert._
import org.junit.Test

class HpoLoadingTest {
  // root > abnormality > nervous system > seizure (GENE1); abnormality > eye (GENE2)
  private val terms = Seq(("0000001", "All", ""), ("0000118", "Phenotypic abnormality", "0000001"),
    ("0000707", "Abnormality of the nervous system", "0000118"), ("0001250", "Seizure", "0000707"),
    ("0000478", "Abnormality of the eye", "0000118"))
  private val owl =
    """<?xml version="1.0"?>
      |<rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:rdfs="http://www.w3.org/2000/01/rdf-schema#"
      |    xmlns:owl="http://www.w3.org/2002/07/owl#">
      |  <owl:Ontology rdf:about="http://purl.obolibrary.org/obo/hp.owl">
      |    <owl:versionIRI rdf:resource="http://purl.obolibrary.org/obo/hp/releases/2024-04-26/hp.owl"/>
      |  </owl:Ontology>
      |""".stripMargin + terms.map { case (id, label, sup) =>
      s"""  <owl:Class rdf:about="http://purl.obolibrary.org/obo/HP_$id"><rdfs:label>$label</rdfs:label>""" +
        (if (sup.isEmpty) "" else s"""<rdfs:subClassOf rdf:resource="http://purl.obolibrary.org/obo/HP_$sup"/>""") +
        "</owl:Class>\n"
    }.mkString + "</rdf:RDF>\n"
  /**
   * Tab-separated rows whose second column is the gene and whose fourth is the HP id.
   */
  private val genesToPhenotype = "1\tGENE1\tx\tHP:0001250\n2\tGENE2\tx\tHP:0000478\n"

  /**
   * A fresh stream on each call, so each load reads the text from its start.
   */
  private def g2p = new ByteArrayInputStream(genesToPhenotype.getBytes(UTF_8))

  @Test def loadsOwlAndJsonAndScoresGenesByPhenotype(): Unit = {
    val dir = Files.createTempDirectory("hpo")
    val owlFile = Files.write(dir.resolve("hp.owl"), owl.getBytes(UTF_8))
    val fromOwl = new HPOAccessorImpl
    fromOwl.loadHpOwlBlocking(g2p, new FileInputStream(owlFile.toFile))
    // The release is read from the versionIRI's release path segment.
    assertEquals("2024-04-26", fromOwl.getOntologyRelease)
    assertEquals(5, fromOwl.getAll.size)

    // the JSON form is written from the loaded ontology, then read back
    val jsonFile = dir.resolve("hpo.json.gz")
    val out = new GZIPOutputStream(Files.newOutputStream(jsonFile))
    // fromMem walks the ontology from the OWL load's root, so the JSON holds exactly what that
    // load produced.
    out.write(new Gson().toJson(HpoAdjacencyList.fromMem("2024-04-26", fromOwl.getRoot)).getBytes(UTF_8))
    out.close()
    val fromJson = new HPOAccessorImpl
    fromJson.loadHpJsonBlocking(g2p, new InputStreamReader(new GZIPInputStream(Files.newInputStream(jsonFile)), UTF_8))

    for (hpo <- Seq(fromOwl, fromJson)) {
      assertEquals("Seizure", hpo.get("HP:0001250").getLabel)
      assertEquals(Seq("HP:0000707"), hpo.get("HP:0001250").getSupertypes.asScala.map(_.getId))
      assertEquals(Seq("HP:0001250"), hpo.forGene("GENE1").asScala.map(_.getId).toSeq)

      // Scores regions against the nervous-system term, whose subtree holds seizure and therefore
      // GENE1; with the test organism's genes, the first region scores 1 and the second 0.
      val evidence = new EvidenceScore("HP:0000707", hpo, organism.genes)
      assertEquals(1L, evidence.calculateScore(new ChromosomeRegion(organism, 1, 1500, 1600)))
      assertEquals(0L, evidence.calculateScore(new ChromosomeRegion(organism, 1, 6000, 7000)))

      val sap = new GroupedPhenotypeGeneSigCalculator(hpo)
      // With seizure as the sample's phenotype, GENE1, which is linked to seizure, must get a
      // smaller Fisher value than GENE2, which is linked only to the eye term.
      sap.updateSamplePhenotypeExpressivity(HPO.parsePhenotypeExpressivityFactor("HP:0001250"))
      assertTrue(sap.getFisherValue("GENE1") < sap.getFisherValue("GENE2"))

      // the three labels holding "abnormality" score alike, and all are found
      assertEquals(Set("HP:0000118", "HP:0000707", "HP:0000478"), hpo.search(HPO.tokenize("abnormality")).asScala.map(_.getId).toSet)
      // keeping the eye and seizure terms keeps the nervous system, which leads to seizure
      val abnormality = hpo.get("HP:0000118").asInstanceOf[PhenotypeImpl]
      abnormality.trimSubtypes(new java.util.HashSet[Phenotype](Seq(hpo.get("HP:0000478"), hpo.get("HP:0001250")).asJava))
      assertEquals(Set("HP:0000707", "HP:0000478"), abnormality.getSubtypes.asScala.map(_.getId).toSet)
    }
  }
}
