<h2>Menu</h2>
<p><a href="pubmedRegistration.jsp">PubMed registration</a></p>
<p><a href="pubmedAdvanced.jsp">Documents named by PMID</a></p>
<p><a href="reagentAggregation.jsp">Reagent aggregation</a></p>
<p><a href="serverInfo.do">Server information</a></p>
